/*
 * Proves caching by counting the requests recorded for a path, and switches the data source
 * through TvRun.start arguments. The Prefs filter fields are set one after another, so each
 * assertion sees whatever filters the earlier lines left in place.
 */
package ru.rentaza.num

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentaza.num.content.ContentHttp
import ru.rentaza.num.content.releases.Filter
import ru.rentaza.num.content.releases.ReleaseProvider
import ru.rentaza.num.standin.StandIns
import ru.rentaza.num.utils.Prefs

/** The rules the home rows rest on: the release lists, their cache and the content filter. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    /**
     * Counts recorded requests ending with path; comparing before and after keeps other tests'
     * requests out of the result.
     */
    private fun requests(path: String) = StandIns.requests.count { it.endsWith(path) }

    @Test
    fun releaseListsAreReadOnceAndThenFromTheCache() {
        TvRun.start()
        // a year list that no screen of the other tests asks for
        val path = "/releases/movies_id_1995.json"
        val before = requests(path)
        val first = ContentHttp().getReleases(path)
        TvRun.settle(300)
        val second = ContentHttp().getReleases(path)
        assertEquals(listOf(103), first?.items?.map { it.id })
        assertEquals(first, second)
        // Exactly one more request than before, so the second read was answered without the
        // network.
        assertEquals(before + 1, requests(path))
    }

    @Test
    fun aFailingServerOrAnAnswerOfAnotherShapeGivesNoList() {
        // A data_source_link that yields no list must give null rather than throw. The next
        // TvRun.start() call is made without that link.
        TvRun.start("data_source_link" to "http://releases.example/missing")
        assertNull(ContentHttp().getReleases("/releases/movies_id.json"))
        TvRun.start()
        // the collections file is a JSON array, not a release list
        assertNull(ContentHttp().getReleases("/releases/collections_okko.json"))
        assertNull(ReleaseProvider.get("no-such-list", true))
    }

    @Test
    fun myChoiceKeepsTheChosenSectionsGenresRatingAndCountries() {
        TvRun.start()
        // filterProvider is a bit set: 1 or 2 picks two sections, and 32 alone picks another.
        Prefs.filterProvider = 1 or 2 // movies and serials
        assertEquals(listOf(102, 101, 201), Filter().get(false).items?.map { it.id })
        Prefs.filterGenres = listOf(18)
        assertEquals(listOf(101, 201), Filter().get(false).items?.map { it.id })
        Prefs.filterRate = 7.5
        assertEquals(listOf(201), Filter().get(false).items?.map { it.id })
        Prefs.filterRate = 0.0
        Prefs.filterGenres = emptyList()
        Prefs.filterCountries = listOf("GB")
        assertEquals(emptyList<Int>(), Filter().get(false).items?.map { it.id })
        // filterCountries still holds "GB" here, yet 103 passes. An empty list one check earlier
        // means items was present but every title was filtered out.
        Prefs.filterProvider = 32 // legends
        assertEquals(listOf(103), Filter().get(false).items?.map { it.id })
    }
}
