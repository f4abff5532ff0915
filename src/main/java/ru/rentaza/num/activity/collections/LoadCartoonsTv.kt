/*
 * Creates a new CartoonsTV instance and calls its get method.
 */
package ru.rentaza.num.activity.collections

import ru.rentaza.num.content.releases.CartoonsTV

fun loadCartoonsTv() {
    CartoonsTV().get()
}
