/*
 * Robolectric tests, under the ru qualifier, of the launcher channels: the refresh job, channel
 * contents and their replacement, the favourites and history channels, the hundred-program cap,
 * Watch Next and the broadcasts handled by HomeWatch. Each test calls TvRun.start and then
 * TvProviderStandIn.install, whose tables map row ids to ContentValues that the helpers below read
 * back. Asynchronous work is awaited with TvRun.settleUntil or TvRun.settle.
 */
package ru.rentaza.num

import android.app.job.JobScheduler
import android.content.Intent
import android.media.tv.TvContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.rentaza.num.channels.ChannelManager
import ru.rentaza.num.channels.ReleasesChannels
import ru.rentaza.num.channels.WatchNext
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.releases.Favorite
import ru.rentaza.num.content.releases.History
import ru.rentaza.num.receivers.HomeWatch
import ru.rentaza.num.shedulers.CardJobService
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.standin.TvProviderStandIn

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "ru")
class ChannelsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun TvProviderStandIn.channels() = tables["channel"].orEmpty().values.toList()

    /**
     * Finds the channel whose internal provider data bytes spell the key, such as "movies", and
     * lists the titles of its preview programs, heaviest weight first. An unknown key gives an
     * empty list.
     */
    private fun TvProviderStandIn.programs(channel: String): List<String?> {
        val id = tables["channel"].orEmpty().entries
            .firstOrNull { String(it.value.getAsByteArray(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA)) == channel }?.key ?: return emptyList()
        return tables["preview_program"].orEmpty().values
            .filter { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == id }
            .sortedByDescending { it.getAsInteger(TvContract.PreviewPrograms.COLUMN_WEIGHT) }
            .map { it.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) }
    }

    @Test
    fun theRefreshIsAPersistedPeriodicJobAndTheJobFillsTheChannels() {
        TvRun.start()
        val tv = TvProviderStandIn.install()
        Scheduler.scheduleUpdate(true)
        // single() also proves that scheduling leaves exactly one pending job.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(CardJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)

        val service = Robolectric.setupService(CardJobService::class.java)
        // True from onStartJob means the work carries on after the call returns. The parameters
        // are a bare shadow instance.
        assertTrue(service.onStartJob(org.robolectric.shadow.api.Shadow.newInstanceOf(android.app.job.JobParameters::class.java)))
        // Waits for all nine channels and then checks their display names, in order.
        TvRun.settleUntil { tv.channels().size >= 9 }
        assertEquals(
            listOf("Фильмы", "Сериалы", "Мультфильмы", "Мультсериалы", "Лучшие", "4K UHD", "Аниме", "История", "Избранное"),
            tv.channels().map { it.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME) }
        )
    }

    @Test
    fun aChannelHasItsLogoLinkAndProgramsAndASecondUpdateReplacesThem() {
        TvRun.start()
        val tv = TvProviderStandIn.install()
        // programs() sorts by descending weight, so the expected titles further down follow the
        // order in which the ids are passed here.
        ChannelManager.update("movies", listOf(TmdbId(102, "movie"), TmdbId(101, "movie")))
        TvRun.settleUntil { tv.programs("movies").size == 2 }
        val channel = tv.channels().single()
        // The app link carries the channel's display name, which is Russian under the ru
        // qualifier.
        assertEquals("num://ru.rentaza.num/update_channel/Фильмы", channel.getAsString(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI))
        assertTrue(tv.logos.values.single().length() > 0)
        // A new channel asks the launcher, through a started activity, to make it browsable.
        assertEquals(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE, shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf("Северный ветер 2", "Северный ветер"), tv.programs("movies"))
        val program = tv.tables["preview_program"]!!.values.first()
        val open = Intent.parseUri(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME)
        assertEquals("ru.rentaza.num.activity.details.DetailsActivity", open.component?.className)
        // Poster art points at image.tmdb.org, the first of the image hosts in Urls.
        assertTrue(program.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI).startsWith("https://image.tmdb.org/"))

        // an update made while the last one still inserts replaces it
        ChannelManager.update("movies", listOf(TmdbId(104, "movie"), TmdbId(105, "movie")))
        // This call follows at once, so the update with 104 and 105 is still inserting; only 103's
        // program may remain.
        ChannelManager.update("movies", listOf(TmdbId(103, "movie")))
        TvRun.settleUntil { tv.programs("movies") == listOf("Тихая гавань") }
        // The extra second lets any late insert from the replaced update show up before the counts
        // are checked.
        TvRun.settle(1000)
        assertEquals(listOf("Тихая гавань"), tv.programs("movies"))
        assertEquals(1, tv.channels().size)

        ChannelManager.removeAllChannels()
        assertEquals(0, tv.channels().size)
    }

    @Test
    fun theFavouritesAndHistoryChannelsFollowTheirLists() {
        TvRun.start()
        val tv = TvProviderStandIn.install()
        ReleasesChannels.updateFavoriteChannel()
        TvRun.settle(500)
        assertEquals(emptyList<String?>(), tv.programs("favorite"))
        // Adding to the favourites, and later to the history, must refresh that channel with no
        // further call.
        Favorite.addEntity(TMDB.video("tv/201")!!)
        TvRun.settleUntil { tv.programs("favorite").isNotEmpty() }
        assertEquals(listOf("Город огней"), tv.programs("favorite"))
        History.add(TMDB.video("movie/104")!!)
        TvRun.settleUntil { tv.programs("history").isNotEmpty() }
        assertEquals(listOf("Лисёнок и луна"), tv.programs("history"))
    }

    @Test
    fun aChannelHoldsAtMostAHundredProgramsWithBackdropsWhenSet() {
        TvRun.start("enable_backdrop" to true)
        val tv = TvProviderStandIn.install()
        // This makes 101 entries cycling over three ids, one over the cap, so the check proves the
        // channel stops at 100.
        val ids = (0..100).map { listOf(TmdbId(101, "movie"), TmdbId(103, "movie"), TmdbId(201, "tv"))[it % 3] }
        java.io.File(app.filesDir, "history.list").writeText(com.google.gson.Gson().toJson(mapOf("list" to ids)))
        ReleasesChannels.update(true)
        TvRun.settleUntil(60000) { tv.programs("history").size >= 100 }
        assertEquals(100, tv.programs("history").size)
        val art = tv.tables["preview_program"]!!.values.map { it.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI) }
        // With enable_backdrop on, every art URI must end in b, digits and .png.
        assertTrue(art.all { Regex("/b\\d+\\.png$").containsMatchIn(it) })
    }

    @Test
    fun watchNextFollowsFavouritesWhenTheSettingIsOn() {
        TvRun.start("use_watchnext" to true)
        val tv = TvProviderStandIn.install()
        val ent = TMDB.video("movie/101")!!
        // With use_watchnext on, adding a favourite creates one Watch Next program and removing it
        // takes the program away. The row id maps back to the entity.
        Favorite().add(ent)
        assertTrue(WatchNext.isWatchNext(ent))
        val id = tv.tables["watch_next_program"]!!.keys.single()
        assertEquals(101, WatchNext.getEntityFromWatchNextProgramId(id)?.id)
        Favorite().rem(ent)
        assertFalse(WatchNext.isWatchNext(ent))
    }

    @Test
    fun homeWatchFollowsTheLaunchersActionsUnlessWatchNextIsOn() {
        TvRun.start()
        val tv = TvProviderStandIn.install()
        val ent = TMDB.video("movie/103")!!
        ChannelManager.update("movies", listOf(TmdbId(103, "movie")))
        TvRun.settleUntil { tv.programs("movies").isNotEmpty() }
        val (previewId, preview) = tv.tables["preview_program"]!!.entries.single()
        // the launcher copies a preview program that the user adds to Watch Next
        val programId = android.content.ContentUris.parseId(app.contentResolver.insert(TvContract.WatchNextPrograms.CONTENT_URI,
            android.content.ContentValues(preview).apply { remove(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) })!!)
        // Sends HomeWatch a launcher action that carries both the Watch Next program id and the
        // preview program id.
        fun send(action: String) = HomeWatch().onReceive(app, Intent(action)
            .putExtra(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID, programId).putExtra(TvContract.EXTRA_PREVIEW_PROGRAM_ID, previewId))
        send(TvContract.ACTION_PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT)
        assertTrue(Favorite().isInFavorite(ent))
        // Disabling the Watch Next program takes the title out of the favourites again.
        send(TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED)
        assertFalse(Favorite().isInFavorite(ent))

        // Writes use_watchnext straight into the default preferences file. With it on, the
        // add-to-Watch-Next action no longer adds a favourite.
        app.getSharedPreferences(app.packageName + "_preferences", 0).edit().putBoolean("use_watchnext", true).commit()
        send(TvContract.ACTION_PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT)
        assertFalse(Favorite().isInFavorite(ent))
        // a program dropped from a channel leaves the favourites, whatever the setting
        Favorite.addEntity(ent)
        send(TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED)
        assertFalse(Favorite().isInFavorite(ent))

        // This action must leave exactly one pending refresh job.
        send(TvContract.ACTION_INITIALIZE_PROGRAMS)
        assertEquals(1, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
    }
}
