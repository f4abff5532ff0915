/*
 * Creates a new Anime instance and calls its get method.
 */
package ru.rentaza.num.activity.collections

import ru.rentaza.num.content.releases.Anime

fun loadAnime() {
    Anime().get()
}
