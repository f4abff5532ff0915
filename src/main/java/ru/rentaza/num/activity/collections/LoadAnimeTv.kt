/*
 * Creates a new AnimeTV instance and calls its get method.
 */
package ru.rentaza.num.activity.collections

import ru.rentaza.num.content.releases.AnimeTV

fun loadAnimeTv() {
    AnimeTV().get()
}
