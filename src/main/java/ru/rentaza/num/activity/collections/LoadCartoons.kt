/*
 * Creates a new Cartoons instance and calls its get method.
 */
package ru.rentaza.num.activity.collections

import ru.rentaza.num.content.releases.Cartoons

fun loadCartoons() {
    Cartoons().get()
}
