/*
 * Merges the release lists of the sources picked by a preference bit mask, keeps the entities that
 * pass the genre, rating and country preferences, and orders them newest first. Each source
 * fetches through getReleases, so its feed comes from the cache or the network. getCountries
 * gathers the country codes from all four sources, whatever the mask says.
 */
package ru.rentaza.num.channels.releases

import java.text.SimpleDateFormat

import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs

class Filter : ReleaseProviderI() {
    override fun get(): List<Entity> {
        val list = mutableListOf<Entity>()

        // Bit mask of release sources; 0 means all of them
        val fp = Prefs.filterProvider

        // Each bit adds one source, so fp = 5 (1 + 4) loads Movies and Cartoons only.
        if (fp and 1 == 1 || fp == 0) {
            list.addAll(Movies().get())
        }
        if (fp and 2 == 2 || fp == 0) {
            list.addAll(Serials().get())
        }
        if (fp and 4 == 4 || fp == 0) {
            list.addAll(Cartoons().get())
        }
        if (fp and 8 == 8 || fp == 0) {
            list.addAll(Legends().get())
        }
        val fg = Prefs.filterGenres
        val fr = Prefs.filterRate
        val fc = Prefs.filterCountries
        val lst = list.filter {
            // A criterion passes at once when its preference is empty or zero; otherwise one
            // matching genre id or country code is enough.
            var g = fg.isEmpty()
            var r = fr == 0.0
            var c = fc.isEmpty()
            if (it.genres?.any { fg.contains(it.id) } == true) g = true
            // A rating counts only with more than 10 votes, so 8 votes averaging 9.0 fail a
            // minimum of 7.0.
            if ((it.vote_count ?: 0) > 10 && it.vote_average?.let { v -> v >= fr } == true) r = true
            if (fr == 0.0) r = true
            if (it.production_countries?.any { fc.contains(it.iso_3166_1) } == true) c = true
            if (it.origin_country?.any { fc.contains(it) } == true) c = true
            g && r && c
        }
        val sorted = lst.toMutableList()
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // Newest first by the first torrent's date. A missing torrent or an unparsable date sorts
        // last, so every pair compares the same way.
        sorted.sortWith { e1, e2 ->
            val date1 = try { format.parse(e1.torrent!![0].date) } catch (e: Exception) { null }
            val date2 = try { format.parse(e2.torrent!![0].date) } catch (e: Exception) { null }
            // compareValues ranks null lowest, so swapping the arguments sorts descending with
            // nulls at the end.
            compareValues(date2, date1)
        }
        return sorted.toList()
    }

    companion object {
        /**
         * Returns the distinct codes from production_countries and origin_country, sorted
         * alphabetically.
         */
        fun getCountries(): List<String> {
            val list = mutableListOf<Entity>()
            list.addAll(Movies().get())
            list.addAll(Serials().get())
            list.addAll(Cartoons().get())
            list.addAll(Legends().get())
            val set = mutableSetOf<String>()
            list.forEach {
                it.production_countries?.forEach {
                    set.add(it.iso_3166_1)
                }

                it.origin_country?.forEach {
                    set.add(it)
                }
            }
            return set.toList().sorted()
        }
    }
}
