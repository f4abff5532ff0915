/*
 * Supplies the TV series release list, using the Russian-language feed when TMDB.lang is RU, UK or
 * BY in any letter case, and the English feed otherwise.
 */
package ru.rentaza.num.channels.releases

import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity

class Serials : ReleaseProviderI() {
    override fun get(): List<Entity> {
        return if (TMDB.lang.equals("RU", true) || TMDB.lang.equals("UK", true) || TMDB.lang.equals("BY", true))
            getReleases("https://releases.example/releases/tv.json")
        else
            getReleases("https://releases.example/releases/tv_en.json")
    }
}
