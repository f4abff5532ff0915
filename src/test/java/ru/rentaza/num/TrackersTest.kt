/*
 * Checks, under Robolectric on a Russian landscape TV configuration, that each tracker source
 * turns the search answers served for the example hosts into Torrent entries, and that name
 * parsing, sorting, deduplication and the quality filter give the expected results. Each test
 * first calls TvRun.start with the settings that enable the sources it uses. Expected magnets are
 * built from TrackerServer.infoHash of a torrent's name, so the hashes follow from the names
 * alone. A test that sets the standin.fault property to make one path misbehave relies on
 * clearFault to remove it.
 */
package ru.rentaza.num

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rentaza.num.retrackers.RKNException
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.RetrackerProvider
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.TorrentQuality
import ru.rentaza.num.retrackers.TorrentVoice
import ru.rentaza.num.retrackers.jackett.Jackett
import ru.rentaza.num.retrackers.megapeer.MegaPeer
import ru.rentaza.num.retrackers.numParser.NUMParser
import ru.rentaza.num.retrackers.torrserver.TSParser
import ru.rentaza.num.retrackers.rutor.Rutor
import ru.rentaza.num.retrackers.tpb.ThePirateBay
import ru.rentaza.num.standin.TrackerServer
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Sort

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class TrackersTest {
    /**
     * Shared request with Russian title, original title, year 2025 and type "movie"; the series
     * check builds its own request with "tv".
     */
    private val northWind = Request("Северный ветер", "North Wind", 2025, "movie")

    @After
    fun clearFault() {
        // Runs after every test, pass or fail, so a fault set for one path never reaches the next
        // test's requests.
        System.clearProperty("standin.fault")
    }

    @Test
    fun rutorMegapeerAndThePirateBayReadTheirSearchPages() {
        TvRun.start(
            "rutor_enable" to true, "rutor_host" to "http://rutor.example", "tpb_enable" to true,
            "megapeer_enable" to true, "megapeer_host" to "http://megapeer.example"
        )
        // The three sources read pages from different hosts, yet each must give the same three
        // results for this request, so one loop checks them all; sorting by name makes the
        // index-free checks below independent of page order.
        for (tracker in listOf(Rutor(), MegaPeer(), ThePirateBay())) {
            val found = runBlocking { tracker.find(northWind) }.sortedBy { it.name }
            // The class name labels each assertion, so a failure shows which tracker gave the
            // wrong value.
            val name = tracker.javaClass.simpleName
            assertEquals(name, 3, found.size)
            // Only the 2160p result is checked field by field: seeds and peers as the pair 30 and
            // 8, the date in dd.MM.yyyy form and the size with a ГБ unit.
            val hdr = found.first { it.name.contains("2160p") }
            // megapeer's magnet and peers come from the detail page
            assertEquals(name, "magnet:?xt=urn:btih:" + TrackerServer.infoHash(hdr.name), hdr.magnet)
            assertEquals(name, "30" to "8", hdr.upload to hdr.download)
            assertEquals(name, "02.06.2025", hdr.date)
            assertEquals(name, "15.00 ГБ", hdr.size)
        }
        // a series is searched in the series' categories
        val series = runBlocking { Rutor().find(Request("Город огней", "City of Lights", 2024, "tv")) }
        assertEquals(2, series.size)
        // a redirect to another host is a block
        System.setProperty("standin.fault", "/search/0/*=moved")
        // The moved fault on the /search/0/ paths makes rutor's search redirect, and find must
        // throw RKNException rather than return a list; the message carries the blocked host.
        val blocked = assertThrows(RKNException::class.java) { runBlocking { Rutor().find(Request("Город огней", "", 2024, "movie")) } }
        assertEquals("rutor.example", blocked.message)
    }

    @Test
    fun numParserAndTorrServerReadTheirAnswers() {
        // Both parsers are enabled by their flags, and TSParser also needs the address it queries.
        TvRun.start("num_parser_enable" to true, "torrserver_parser_enable" to true, "torrserver_parser_link" to "http://torrserver.example:8090")
        for (tracker in listOf(NUMParser(), TSParser())) {
            // single fails if the 2160p result is missing or appears twice, so the answers must
            // carry exactly one such torrent.
            val hdr = runBlocking { tracker.find(northWind) }.single { it.name.contains("2160p") }
            val name = tracker.javaClass.simpleName
            assertEquals(name, "magnet:?xt=urn:btih:" + TrackerServer.infoHash(hdr.name), hdr.magnet)
            assertEquals(name, "30" to "8", hdr.upload to hdr.download)
        }
        // a title with an ampersand is searched whole
        assertEquals(1, runBlocking { TSParser().find("North Wind & 2160p") }.size)
    }

    @Test
    fun jackettsTorrentFilesBecomeMagnetsOnlyWhenAsked() {
        // Only the key is set, so parse_torrent_links is off and Jackett leaves the .torrent
        // download link in the magnet field.
        TvRun.start("jackett_key" to TrackerServer.JACKETT_KEY)
        val title = "Северный ветер / North Wind (2025) BDRip 720p | L1"
        val hash = TrackerServer.infoHash(title)
        // The title is matched exactly, and the link is expected to end in the same infoHash the
        // magnet tests use.
        val plain = runBlocking { Jackett().find(northWind) }.first { it.name == title }
        assertEquals("http://jac.red/dl/$hash.torrent", plain.magnet)

        // start only puts keys, so jackett_key from above stays set while parse_torrent_links is
        // added; the torrent file is then read and its hash, announce URL and title form a magnet,
        // the last two URI-encoded.
        TvRun.start("parse_torrent_links" to true)
        // The narrower query must leave exactly one result.
        val parsed = runBlocking { Jackett().find("North Wind BDRip") }.single()
        assertEquals("magnet:?xt=urn:btih:$hash&tr=" + android.net.Uri.encode(TrackerServer.ANNOUNCE) + "&dn=" + android.net.Uri.encode(title), parsed.magnet)
    }

    @Test
    fun namesGiveQualityAndVoice() {
        // No sources are enabled, since parsing names makes no requests.
        TvRun.start()
        // Resolution, source (WEB-DL, BDRip, BDRemux) and extras such as HDR, Dolby Vision or HEVC
        // together select one constant.
        assertEquals(TorrentQuality.Q_WEBDL_HDR_2160, TorrentQuality.parse("Северный ветер (2025) 2160p WEB-DL HDR"))
        assertEquals(TorrentQuality.Q_UHD_BDREMUX_DV, TorrentQuality.parse("Film 2019 2160p BDRemux Dolby Vision HDR"))
        assertEquals(TorrentQuality.Q_BDRIP_HEVC_1080, TorrentQuality.parse("Film (2020) BDRip 1080p HEVC"))
        // only what follows the year is read
        assertEquals(TorrentQuality.Q_UNKNOWN, TorrentQuality.parse("BDRip 1080p"))
        // the voice follows a "|"; a licence, a studio, a plain dub
        assertEquals(301, TorrentVoice.parse("Film (2020) WEB-DL 1080p | Лицензия"))
        // A studio name yields a different code from a licence mark and from the single-letter dub
        // mark.
        assertEquals(203, TorrentVoice.parse("Film (2020) WEB-DL 1080p | LostFilm"))
        assertEquals(300, TorrentVoice.parse("Film (2020) WEB-DL 1080p | D"))
        // The same studio name without the bar yields 0.
        assertEquals(0, TorrentVoice.parse("Film (2020) WEB-DL 1080p LostFilm"))
    }

    @Test
    fun theFourSortsDedupAndTheQualityFiltersFallback() {
        // The key enables Jackett for the RetrackerProvider searches at the end of this test.
        TvRun.start("jackett_key" to TrackerServer.JACKETT_KEY)
        // Sizes come in GB, MB and TB, so sorting by size must compare converted amounts; C's
        // fifth value is empty to cover a missing count.
        val a = Torrent("A", "01.01.2024", "magnet:?xt=urn:btih:AAA&dn=a", "2.00 GB", "5", "50", "", "Jackett")
        val b = Torrent("B", "01.06.2025", "magnet:?xt=urn:btih:bbb", "700 MB", "50", "1", "", "Jackett")
        val c = Torrent("C", "15.03.2023", "magnet:?xt=urn:btih:ccc", "1.5 TB", "", "5", "", "NUMParser")
        // Traced: by date B (2025) > A (2024) > C (2023) gives BAC for mode 0; by size C 1.5 TB >
        // A 2 GB > B 700 MB gives CAB for mode 1; by the fifth value 50 > 5 > empty gives BAC for
        // mode 2; by the sixth 50 > 5 > 1 gives ACB for mode 3.
        val sorted = (0..3).map { mode -> Sort.sort(listOf(a, b, c), mode).joinToString("") { it.name } }
        assertEquals(listOf("BAC", "CAB", "BAC", "ACB"), sorted)
        // a torrent with no size goes last by size
        val d = Torrent("D", "01.01.2024", "magnet:?xt=urn:btih:ddd", "", "1", "1", "", "Jackett")
        // D comes first in the input, yet mode 1 puts A with 2.00 GB before it.
        assertEquals("AD", Sort.sort(listOf(d, a), 1).joinToString("") { it.name })
        // a torrent played before goes up
        Sort.setTimestamp(c)
        // C was marked played just above, so viewedUp lifts it ahead of the date order BAC while B
        // and A keep their order, giving CBA.
        assertEquals("CBA", Sort.viewedUp(Sort.sort(listOf(a, b, c), 0)).joinToString("") { it.name })
        // one hash, whatever its case, is one torrent, and rutor's copy is the one kept
        val fromRutor = Torrent("A", "01.01.2024", "magnet:?xt=urn:btih:aaa", "2.00 GB", "5", "50", "", "RuTor")
        // a's hash AAA and fromRutor's aaa differ only in case, so only one survives: the result
        // is the RuTor copy and b, in that order.
        assertEquals(listOf("RuTor", "Jackett"), Sort.unique(listOf(a, b, fromRutor)).map { it.source })
        // a quality none has keeps them all
        Prefs.torrentsQuality = listOf(TorrentQuality.Q_UHD_BDREMUX_DV.toString())
        // A movie record fetched through TMDB is the request; its three results are counted before
        // and after the filter.
        assertEquals(3, RetrackerProvider.find(TMDB.video("movie/101", true)!!).size)
        Prefs.torrentsQuality = listOf(TorrentQuality.Q_BDRIP_720.toString())
        // One result has 720p BDRip quality, so the filter narrows the list to it.
        assertEquals(1, RetrackerProvider.find(TMDB.video("movie/101", true)!!).size)
    }
}

