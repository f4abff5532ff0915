/*
 * Creates a new Legends instance and calls its get method.
 */
package ru.rentaza.num.activity.collections

import ru.rentaza.num.content.releases.Legends

fun loadLegends() {
    Legends().get()
}
