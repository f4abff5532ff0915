/*
 * Loads and saves the user's torrent filters as JSON in filter.flt under the app files directory.
 * It also builds built-in filter sets: a five-entry default, one releaser filter, and per-season
 * filters. Every built-in entry is marked as a regex, so FilterTorrents matches each "|"
 * alternative case-insensitively against torrent names.
 */
package ru.rentaza.num.filter

import com.google.gson.Gson

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.Locale

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Utils

object FilterData {

    /**
     * Every exception is caught, so a missing, unreadable or unparsable file returns null. A null
     * parse result also ends up here, because the !! below throws inside the try. A successful
     * read returns the list sorted by name.
     */
    fun readFilters(): FiltersData? {
        try {
            val path = File(App.context.filesDir, "filter.flt").path
            val fIn = FileInputStream(path)
            val r = fIn.bufferedReader(Charset.defaultCharset())
            val json = r.readText()
            fIn.close()
            val fltData = Utils.getJson(json, FiltersData::class.java)
            fltData?.filters = fltData!!.filters.sortedBy { it.name }
            return fltData
        } catch (e: Exception) { }
        return null
    }

    /**
     * Replaces the whole file with the Gson JSON of flt. Exceptions are caught and not reported to
     * the caller.
     */
    fun saveFilters(flt: FiltersData) {
        val path = File(App.context.filesDir, "filter.flt").path
        val json = Gson().toJson(flt)
        try {
            FileOutputStream(path).use { foutStream -> foutStream.write(json.toByteArray()) }
        } catch (e: Exception) { }
    }

    val default: FiltersData
        @JvmName("defaultProperty") get() = getDefault()

    fun getDefault(): FiltersData {
        val data = listOf<FltData>(
                FltData("1: Лицензия", "itunes|hdrezka|лицензия", true),
                FltData("2: HEVC", "hevc|265", true),
                FltData("3: 4K", "2160|4k!elek", true),
                FltData("4: 1080", "1080", true),
                FltData("5: 720", "720", true))
        return FiltersData(data)
    }

    fun getReleasers(): FiltersData {
        return FiltersData(
                listOf<FltData>(
                        FltData(App.context.getString(R.string.releasers), "newstudio|jaskier|lostfilm|hdrezka|ideafilm|novamedia|OMSKBIRD|BaibaKo|"
                                + "TVShows|AlexFilm|Gears Media|SDI Media|ozz|fox|Amedia|Kravec|VSI|NovaFilm|FoxCrime|Sony SCI-FI|"
                                + "RG.Paravozik|FOX Life|BTI Studios|"
                                + "Кубик в Кубе|Пифагор|АРК-ТВ Studio|Кравец-Рекордз|Невафильм|Кириллица|Кураж-Бамбей", true)
                ))
    }

    /**
     * Exactly one season returns null, so no season choice is offered; zero or fewer returns an
     * empty set. Entries run from the last season down, so 3 yields names ending in 03, 02 and 01.
     */
    fun getSeasonsFilter(seasonsCount: Int): FiltersData? {
        if (seasonsCount == 1)
            return null
        val data = arrayListOf<FltData>()
        for (i in seasonsCount downTo 1) {
            val season = "%02d".format(i)
            data.add(FltData(App.context.getString(R.string.season) + " $season", getSeasonFilter(i), true))
        }
        return FiltersData(data)
    }

    /**
     * For season 2 the pattern joins S02, 02x, "2 <season>" and "<season> 2" (using the lowercased
     * localized word) and the same two forms with the Russian word, so names like S02E05 or 02x05
     * match.
     */
    private fun getSeasonFilter(season: Int): String {
        val seas = "%02d".format(season)
        return "S$seas|${seas}x" +
                "|$season ${App.context.getString(R.string.season).lowercase(Locale.getDefault())}" +
                "|${App.context.getString(R.string.season).lowercase(Locale.getDefault())} $season" +
                "|${season} сезон|сезон $season"
    }
}
