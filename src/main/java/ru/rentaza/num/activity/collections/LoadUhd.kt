/*
 * Creates a new UHD instance and calls its get method.
 */
package ru.rentaza.num.activity.collections

import ru.rentaza.num.content.releases.UHD

fun loadUhd() {
    UHD().get()
}
