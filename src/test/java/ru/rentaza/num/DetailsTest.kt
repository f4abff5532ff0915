/*
 * Drives DetailsActivity under Robolectric on a Russian-locale TV configuration and checks how a
 * title screen is reached, which rows and actions it builds, and where its clicks and keys lead.
 * Each test calls TvRun.start with preference pairs, then opens a screen through details. details
 * stores the controller so that close can tear the activity down after the test. The extension
 * helpers read the fragment's adapter and assume the first row is the DetailsOverviewRow and that
 * ListRow headers match by exact title text. Tests that open several screens close the controller
 * between them, so only one activity is live at a time.
 */
package ru.rentaza.num

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.rentaza.num.activity.actors.ActorsActivity
import ru.rentaza.num.activity.actors.ActorsFragment
import ru.rentaza.num.activity.collections.CollectionsActivity
import ru.rentaza.num.activity.details.DetailsActivity
import ru.rentaza.num.activity.details.DetailsFragment
import ru.rentaza.num.activity.torrents.TorrentsActivity
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.releases.Favorite
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.Season
import ru.rentaza.num.tmdb.model.person.Cast
import ru.rentaza.num.tmdb.model.person.Crew
import ru.rentaza.num.tmdb.model.trailers.Trailer
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class DetailsTest {
    /**
     * Holds only the most recently built activity. details overwrites it, so a test that opens a
     * second screen must close the first itself, because close tears down only the last one.
     */
    private var controller: ActivityController<DetailsActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        controller?.close()
    }

    /**
     * Builds and sets up DetailsActivity with the intent's component forced to DetailsActivity. It
     * then waits until the activity is finishing or the fragment's adapter holds at least rows
     * rows. The default of 2 covers the overview row plus one more, and tests that read later rows
     * pass 5. It returns without telling which condition ended the wait, so callers check
     * isFinishing themselves.
     */
    private fun details(intent: Intent, rows: Int = 2): DetailsActivity {
        val c = Robolectric.buildActivity(DetailsActivity::class.java, intent.setClass(app, DetailsActivity::class.java))
        controller = c.setup()
        TvRun.settleUntil { c.get().isFinishing || c.get().fragment()?.adapter?.let { it.size() >= rows } == true }
        return c.get()
    }

    /**
     * Yields null until the fragment is attached, which lets the wait in details keep checking
     * instead of throwing.
     */
    private fun DetailsActivity.fragment() = supportFragmentManager.fragments.filterIsInstance<DetailsFragment>().firstOrNull()

    /**
     * Takes a snapshot of the adapter's rows. It asserts that the fragment exists and casts its
     * adapter, so it is usable only after details has returned with rows loaded.
     */
    private fun DetailsActivity.rows(): List<Any> {
        val rows = fragment()!!.adapter as ArrayObjectAdapter
        return (0 until rows.size()).map { rows.get(it) }
    }

    /**
     * The shown entity is the item of the first row, so this throws a ClassCastException if the
     * first row is not the overview row.
     */
    private fun DetailsActivity.entity() = (rows().first() as DetailsOverviewRow).item as Entity

    /**
     * Takes the first ListRow whose header name equals title. A missing title throws
     * NoSuchElementException, so the test fails at the row name rather than at a later assertion.
     */
    private fun DetailsActivity.row(title: String): List<Any> {
        val row = rows().filterIsInstance<ListRow>().first { it.headerItem.name == title }
        return (0 until row.adapter.size()).map { row.adapter.get(it) }
    }

    private fun DetailsActivity.actions(): List<Action> {
        // Each item of the overview row's actions adapter is cast to Action, so any other item
        // type would throw here.
        val adapter = (rows().first() as DetailsOverviewRow).actionsAdapter
        return (0 until adapter.size()).map { adapter.get(it) as Action }
    }

    /**
     * Clicks an action as its presenter would. It gets the FullWidthDetailsOverviewRowPresenter
     * that the fragment's presenter selector picks for the overview row and calls its click
     * listener directly, so no view needs layout or focus. The action is matched by label1
     * exactly. The 500 ms settle gives any started activity or dialog time to appear.
     */
    private fun DetailsActivity.click(label: String) {
        val overview = rows().first()
        val presenter = fragment()!!.adapter.presenterSelector.getPresenter(overview) as FullWidthDetailsOverviewRowPresenter
        presenter.onActionClickedListener.onActionClicked(actions().first { it.label1 == label })
        TvRun.settle(500)
    }

    @Test
    fun aTitleOpensFromACardAChannelASuggestionAndALink() {
        TvRun.start("accept_license" to true)
        val card = Entity(id = 201, media_type = "tv", partial = true)
        assertEquals("Город огней", details(Intent().putExtra("EntityJS", Gson().toJson(card))).entity().title)
        // Closing here is required because the next details call replaces controller.
        controller!!.close()
        assertEquals("Северный ветер", details(Utils.buildPendingIntent(TmdbId(101, "movie"), "movies")).entity().title)
        controller!!.close()
        val suggestion = Intent(Intent.ACTION_VIEW, Uri.parse("content://ru.rentaza.num.search/title/103"))
            .putExtra(SearchManager.EXTRA_DATA_KEY, "movie")
        assertEquals("Тихая гавань", details(suggestion).entity().title)
        controller!!.close()
        // "tv/202-happy-farm" must resolve to id 202 of type tv. The text assertion after it
        // checks that the title is drawn in the views, not only set on the entity.
        val link = details(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.themoviedb.org/tv/202-happy-farm")))
        assertEquals("Весёлая ферма", link.entity().title)
        assertTrue(TvRun.texts(link.window.decorView).contains("Весёлая ферма"))
    }

    @Test
    fun theLicenceGatesATitle() {
        TvRun.start()
        details(Intent().putExtra("id", 101).putExtra("media_type", "movie"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.cancel()
        TvRun.settle(300)
        assertTrue(controller!!.get().isFinishing)
    }

    @Test
    fun rowsShowTrailersSeasonsCastTheCrewItKeepsAndRecommendations() {
        TvRun.start("accept_license" to true, "show_recommendations" to true)
        val series = details(Intent().putExtra("id", 201).putExtra("media_type", "tv"), rows = 5)
        assertEquals(listOf("https://www.youtube.com/watch?v=col-trailer"), series.row("Трейлеры").map { (it as Trailer).link })
        assertEquals(listOf(1, 2), series.row("Сезоны").map { (it as Season).season_number })
        assertEquals(listOf("John Carter", "Анна Смирнова"), series.row("Актёры").map { (it as Cast).name })
        assertEquals(listOf("Producer"), series.row("Съёмочная группа").map { (it as Crew).job })
        series.fragment()!!.onItemViewClickedListener.onItemClicked(null, series.row("Сезоны")[0], null, null)
        assertEquals(TorrentsActivity::class.java.name, shadowOf(series).nextStartedActivity.component?.className)
        series.fragment()!!.onItemViewClickedListener.onItemClicked(null, series.row("Актёры")[0], null, null)
        val person = shadowOf(series).nextStartedActivity
        assertEquals(ActorsActivity::class.java.name, person.component?.className)
        assertEquals(302, person.getIntExtra("PersonID", -1))
        controller!!.close()

        val movie = details(Intent().putExtra("id", 102).putExtra("media_type", "movie"), rows = 5)
        // The recommendations row can arrive after the first five rows, so the test waits for that
        // header before it reads the row.
        TvRun.settleUntil { movie.rows().any { (it as? ListRow)?.headerItem?.name == "Рекомендации" } }
        // the collection's parts by year first, then TMDB's recommendations
        assertEquals(listOf(101, 102, 105), movie.row("Рекомендации").map { (it as Entity).id })
    }

    @Test
    fun actionsPlayTheTrailerKeepFavouritesAndOpenTorrents() {
        TvRun.start("accept_license" to true)
        val activity = details(Intent().putExtra("id", 101).putExtra("media_type", "movie"))
        activity.click("Трейлер")
        assertEquals("https://www.youtube.com/watch?v=nw-trailer", shadowOf(activity).nextStartedActivity.dataString)
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals("https://www.youtube.com/watch?v=nw-trailer", shadowOf(activity).nextStartedActivity.dataString)

        activity.click("В избранное")
        assertTrue(Favorite().isInFavorite(activity.entity()))
        assertTrue(activity.actions().any { it.label1 == "Убрать из избранного" })
        activity.click("Убрать из избранного")
        assertFalse(Favorite().isInFavorite(activity.entity()))

        activity.click("Торренты")
        val torrents = shadowOf(activity).nextStartedActivity
        assertEquals(TorrentsActivity::class.java.name, torrents.component?.className)
        assertEquals(101, Gson().fromJson(torrents.getStringExtra("EntityJS"), Entity::class.java).id)
    }

    @Test
    fun autoStartPlaysTheBestTorrentOrOpensTheList() {
        TvRun.start("accept_license" to true, "jackett_key" to ru.rentaza.num.standin.TrackerServer.JACKETT_KEY, "autostart_torrents" to "1")
        TvRun.torrentPlayer()
        val played = details(Intent().putExtra("id", 101).putExtra("media_type", "movie"))
        assertTrue(played.isFinishing)
        // The magnet intent is read from the application's shadow, not the activity's.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("magnet:?xt=urn:btih:"))
        controller!!.close()

        // commit writes the preference synchronously, so the next screen reads the new mode.
        Prefs.appPrefs.edit().putString("autostart_torrents", "2").commit()
        val play = details(Intent().putExtra("id", 101).putExtra("media_type", "movie"))
        play.click("Смотреть")
        // peekNextStartedActivity waits without consuming the intent that the next line takes.
        TvRun.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        controller!!.close()

        Prefs.appPrefs.edit().putString("autostart_torrents", "0").putBoolean("on_start_torrent", true).commit()
        val list = details(Intent().putExtra("id", 101).putExtra("media_type", "movie"))
        assertTrue(list.isFinishing)
        assertEquals(TorrentsActivity::class.java.name, shadowOf(list).nextStartedActivity.component?.className)
    }

    @Test
    fun searchOnTrackersOffersTheTitlesNamesAndSendsTheChosenOne() {
        TvRun.start("accept_license" to true)
        val activity = details(Intent().putExtra("id", 101).putExtra("media_type", "movie"))
        activity.click("Искать на трекерах")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val names = TvRun.texts(dialog.window!!.decorView)
        assertTrue(names.toString(), names.containsAll(listOf("Северный ветер", "Северный ветер 2025", "North Wind", "Nordwind 2025")))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TvRun.settle(300)
        val search = shadowOf(activity).nextStartedActivity
        assertEquals(TorrentsActivity::class.java.name, search.component?.className)
        assertEquals("Северный ветер North Wind (2025)", search.getStringExtra("SearchQuery"))
    }

    @Test
    fun keysMoveThroughTheListAndOpenSettingsSearchAndFavourites() {
        TvRun.start("accept_license" to true)
        // the favourites, newest first: 102, 101, 103
        listOf("movie/103", "movie/101", "movie/102").forEach { Favorite.addEntity(TMDB.video(it)!!) }
        val activity = details(Utils.buildPendingIntent(TmdbId(101, "movie"), "favorite"))
        // providerName is filled asynchronously, and the media keys need it, so the test waits
        // until it is set.
        TvRun.settleUntil { activity.providerName.isNotEmpty() }
        // Sends both halves of a key press, so a handler on either key-down or key-up is reached.
        fun press(key: Int) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(103, shadowOf(activity).nextStartedActivity.getIntExtra("id", -1))
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(102, shadowOf(activity).nextStartedActivity.getIntExtra("id", -1))
        press(KeyEvent.KEYCODE_MENU)
        assertEquals("ru.rentaza.num.activity.SettingsActivity", shadowOf(app).nextStartedActivity.component?.className)
        press(KeyEvent.KEYCODE_SEARCH)
        assertEquals("Поиск", shadowOf(app).nextStartedActivity.getStringExtra("CName"))
        press(KeyEvent.KEYCODE_PROG_YELLOW)
        val favourites = shadowOf(app).nextStartedActivity
        assertEquals(CollectionsActivity::class.java.name, favourites.component?.className)
        assertEquals("Избранное", favourites.getStringExtra("CName"))
    }

    @Test
    fun thePersonScreenShowsTheBiographyAndWorks() {
        TvRun.start("accept_license" to true)
        val c = Robolectric.buildActivity(ActorsActivity::class.java, Intent(app, ActorsActivity::class.java).putExtra("PersonID", 302)).setup()
        val fragment = { c.get().supportFragmentManager.fragments.filterIsInstance<ActorsFragment>().firstOrNull() }
        TvRun.settleUntil { (fragment()?.adapter?.size() ?: 0) >= 2 }
        assertTrue(TvRun.texts(c.get().window.decorView).any { it.contains("Actor known for action films.") })
        val rows = fragment()!!.adapter as ArrayObjectAdapter
        val works = (0 until rows.size()).mapNotNull { rows.get(it) as? ListRow }.first { it.headerItem.name == "Работы" }
        assertEquals(setOf(101, 102, 201), (0 until works.adapter.size()).map { (works.adapter.get(it) as Entity).id }.toSet())
        // a rebound biography keeps its line spacing
        val spacing = { listOf(R.id.lb_details_description_body, R.id.lb_details_description).map { c.get().findViewById<android.widget.TextView>(it).lineSpacingMultiplier } }
        val first = spacing()
        rows.notifyArrayItemRangeChanged(0, 1)
        TvRun.settle(300)
        assertEquals(first, spacing())
        fragment()!!.onItemViewClickedListener.onItemClicked(null, works.adapter.get(0), null, works)
        assertEquals(DetailsActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component?.className)
        c.close()
    }

    @Test
    fun fixEntityMovesTvNamesDatesAndImagesIntoPlace() {
        TvRun.start()
        val e = TMDB.fixEntity(Entity(id = 1, media_type = "tv", name = "N", original_name = "O", first_air_date = "2021-05-06", poster_path = "/x.png"))
        assertEquals(listOf("N", "O", "2021-05-06", "2021"), listOf(e.title, e.original_title, e.release_date, e.year))
        assertEquals("https://image.tmdb.org/t/p/w342/x.png", e.poster_path)
        assertEquals(null, TMDB.video("movie/999999"))
    }
}
