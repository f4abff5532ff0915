/*
 * Creates a new Serials instance and calls its get method.
 */
package ru.rentaza.num.activity.collections

import ru.rentaza.num.content.releases.Serials

fun loadSerials() {
     Serials().get()
}
