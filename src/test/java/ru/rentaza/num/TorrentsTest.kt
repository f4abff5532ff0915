/*
 * Opens TorrentsActivity for a title or a free-text query with the trackers of trackers() enabled
 * and checks which torrents it shows, how they sort, split into tabs and filter, and what playing
 * one does. list() is the entry point: it hooks the status text and snackbars before the search
 * starts in onCreate, drives the rest of the lifecycle and waits until the pager has an adapter.
 * shown() then reads the current list out of the RecyclerView adapter by reflection. The
 * controller field is shared with close(), which tears the activity down after each test, so tests
 * opening several lists close each before the next.
 */
package ru.rentaza.num

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.rentaza.num.activity.torrents.TorrentsActivity
import ru.rentaza.num.content.releases.History
import ru.rentaza.num.filter.FilterData
import ru.rentaza.num.filter.FiltersData
import ru.rentaza.num.filter.FltData
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.standin.StandIns
import ru.rentaza.num.standin.TrackerServer
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.utils.Prefs

/**
 * The qualifiers select the Russian locale and a television screen, which the Russian titles and
 * messages asserted below depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class TorrentsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each list() call overwrites this, so a test opening several lists closes the previous one
     * first.
     */
    private var controller: ActivityController<TorrentsActivity>? = null

    @After
    fun close() {
        controller?.close()
    }

    /**
     * Spread into TvRun.start: the licence is accepted, the key the tracker server accepts is set,
     * and each tracker is enabled, with hosts the request checks below look for.
     */
    private fun trackers() = arrayOf<Pair<String, Any>>(
        "accept_license" to true,
        "jackett_key" to TrackerServer.JACKETT_KEY,
        "torrserver_parser_enable" to true, "torrserver_parser_link" to "http://torrserver.example:8090",
        "parse_torrent_links" to true, "tpb_enable" to true, "num_parser_enable" to true,
        "rutor_enable" to true, "rutor_host" to "http://rutor.example",
        "megapeer_enable" to true, "megapeer_host" to "http://megapeer.example"
    )

    /** Opens the list; the texts of the wait screen and the messages it shows go to [messages]. */
    private fun list(intent: Intent, messages: MutableList<String> = mutableListOf(), meanwhile: (ActivityController<TorrentsActivity>) -> Unit = {}): TorrentsActivity {
        // the search starts in onCreate: listen before the main looper runs its messages
        val listen = object : android.app.Application.ActivityLifecycleCallbacks {
            // Runs right after onCreate, before the main looper handles the search's posted
            // messages, so no status text is missed.
            override fun onActivityPostCreated(activity: android.app.Activity, state: android.os.Bundle?) {
                (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                    override fun onFragmentViewCreated(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment, v: android.view.View, state: android.os.Bundle?) {
                        // Only views that have a status text get a watcher; the safe call skips
                        // the rest.
                        v.findViewById<android.widget.TextView>(R.id.statusTextView)?.addTextChangedListener(object : android.text.TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                            // Every change is recorded, so messages holds the whole sequence of
                            // status lines.
                            override fun afterTextChanged(s: android.text.Editable?) { messages += s.toString() }
                        })
                    }
                }, true)
                // A snackbar shown on this screen is caught when its view is added under the
                // content view; its text is read once, at that moment.
                activity.findViewById<android.view.ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : android.view.ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewAdded(parent: android.view.View, child: android.view.View) {
                        child.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.let { messages += it.text.toString() }
                    }
                    override fun onChildViewRemoved(parent: android.view.View, child: android.view.View) {}
                })
            }
            override fun onActivityCreated(activity: android.app.Activity, state: android.os.Bundle?) {}
            override fun onActivityStarted(activity: android.app.Activity) {}
            override fun onActivityResumed(activity: android.app.Activity) {}
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivityStopped(activity: android.app.Activity) {}
            override fun onActivitySaveInstanceState(activity: android.app.Activity, state: android.os.Bundle) {}
            override fun onActivityDestroyed(activity: android.app.Activity) {}
        }
        // Registered only around the create and start below, then removed, so later activities in
        // the test are not hooked.
        app.registerActivityLifecycleCallbacks(listen)
        // setClass lets callers pass a bare Intent that carries only extras.
        controller = Robolectric.buildActivity(TorrentsActivity::class.java, intent.setClass(app, TorrentsActivity::class.java)).create().start()
        app.unregisterActivityLifecycleCallbacks(listen)
        // meanwhile runs after start and before resume, so a test can recreate, stop or restart
        // the screen while its search still waits.
        meanwhile(controller!!)
        controller!!.postCreate(null).resume().visible()
        val activity = controller!!.get()
        // The pager gets its adapter once results are in; the wait is allowed up to 30000.
        TvRun.settleUntil(30000) { activity.findViewById<ViewPager>(R.id.pagerTorrents).adapter != null }
        return activity
    }

    private fun TorrentsActivity.shown(): List<Torrent> {
        val rv = findViewById<ViewPager>(R.id.pagerTorrents).findViewById<RecyclerView>(R.id.rvTorrents)
        // Rows are laid out so the adapter has bound the current list.
        rv.measure(0, 0); rv.layout(0, 0, 1920, 4000)
        // The list is found as the adapter's first declared field whose type is a List, not by
        // name; the test fails if there is no such field.
        val field = rv.adapter!!.javaClass.declaredFields.first { List::class.java.isAssignableFrom(it.type) }.apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return field.get(rv.adapter) as List<Torrent>
    }

    @Test
    fun aTitlesTorrentsComeFromEveryEnabledTrackerWithoutDuplicates() {
        TvRun.start(*trackers())
        val entity = TMDB.video("movie/101", true)!!
        val texts = mutableListOf<String>()
        val activity = list(Intent().putExtra("EntityJS", Gson().toJson(entity)), texts)
        // The status line names the title with its original title and year, then every enabled
        // tracker.
        assertTrue(texts.toString(), "Поиск «Северный ветер North Wind (2025)» в jac.red, TorrServer, NUMParser, rutor.example, megapeer.example, ThePirateBay" in texts)
        val torrents = activity.shown()
        // Three torrents remain from all trackers together.
        assertEquals(3, torrents.size)
        assertTrue(torrents.all { it.name.startsWith("Северный ветер / North Wind (2025)") })
        // Each request line begins with the host and a space.
        val asked = StandIns.requests.map { it.substringBefore(' ') }
        for (host in listOf("jac.red", "torrserver.example", "rutor.example", "megapeer.example", "thepiratebay10.xyz"))
            assertTrue(host, host in asked)
        assertTrue(StandIns.requests.any { it.startsWith("releases.example /search?") })
    }

    @Test
    fun theMenuKeyCyclesTheSortsAndTheColourKeysPickOne() {
        TvRun.start(*trackers())
        val entity = TMDB.video("movie/101", true)!!
        val activity = list(Intent().putExtra("EntityJS", Gson().toJson(entity)))
        // order reduces each shown name to its first resolution token, such as 1080p.
        fun order() = activity.shown().map { Regex("\\d+p").find(it.name)!!.value }
        // a remote's keys arrive at the focused row, then at the screen
        activity.findViewById<RecyclerView>(R.id.rvTorrents).getChildAt(0).requestFocus()
        fun press(key: Int) {
            activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key))
            TvRun.settle(300)
        }
        // newest first
        assertEquals(listOf("1080p", "2160p", "720p"), order())
        press(android.view.KeyEvent.KEYCODE_MENU)
        // biggest first
        assertEquals(listOf("2160p", "1080p", "720p"), order())
        // One MENU press stores the size sort as 1 under torrent_sort.
        assertEquals("1", Prefs.appPrefs.getString("torrent_sort", "0"))
        press(android.view.KeyEvent.KEYCODE_MENU)
        // most seeds first
        assertEquals(listOf("1080p", "720p", "2160p"), order())
        press(android.view.KeyEvent.KEYCODE_PROG_RED)
        // most peers first
        assertEquals(listOf("1080p", "2160p", "720p"), order())
        press(android.view.KeyEvent.KEYCODE_PROG_YELLOW)
        // Yellow picks the size sort directly, giving the same order and stored value as one MENU
        // press from the start.
        assertEquals(listOf("2160p", "1080p", "720p"), order())
        assertEquals("1", Prefs.appPrefs.getString("torrent_sort", "0"))
    }

    @Test
    fun theUsersFiltersAndASeriesSeasonsBecomeTabsAndMoviesHaveASimpleMode() {
        TvRun.start(*trackers())
        // Three filters, of which only the first two match any of the three torrents.
        FilterData.saveFilters(FiltersData(listOf(FltData("1: 4K", "2160", true), FltData("2: Дубляж", "дубляж", false), FltData("3: CAM", "cam", false))))
        fun TorrentsActivity.tabs(): List<String> {
            val pager = findViewById<ViewPager>(R.id.pagerTorrents)
            return (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString().trim() }
        }
        // recreated while it waits, the screen searches again
        val movie = list(Intent().putExtra("EntityJS", Gson().toJson(TMDB.video("movie/101", true)!!))) { it.recreate() }
        // the filters that keep nothing give no tab
        assertEquals(listOf("Торренты (3)", "4K (1)", "Дубляж (2)"), movie.tabs().map { it.substringAfter("\uFFFC").trim() })
        // Closed before the next list, since list() replaces the controller.
        controller!!.close()

        val series = list(Intent().putExtra("EntityJS", Gson().toJson(TMDB.video("tv/201", true)!!)))
        // A series gets one tab per season found in the torrent names.
        assertTrue(series.tabs().toString(), series.tabs().containsAll(listOf("Сезон 02 (1)", "Сезон 01 (1)")))
        controller!!.close()

        // Committed before the list opens, so the screen starts in the simple mode.
        Prefs.appPrefs.edit().putBoolean("simple_torrents", true).commit()
        val simple = list(Intent().putExtra("EntityJS", Gson().toJson(TMDB.video("movie/101", true)!!)))
        assertEquals(3, simple.shown().size)
        // In simple mode the first tab groups all three torrents by quality.
        assertTrue(simple.tabs()[0], simple.tabs()[0].contains("Качество (3)"))
    }

    @Test
    fun theQualityFilterKeepsTheChosenQualities() {
        TvRun.start(*trackers())
        // Set before the list opens, so the search applies it.
        Prefs.torrentsQuality = listOf("200")
        val entity = TMDB.video("movie/101", true)!!
        // a screen left and returned to while it waits searches again
        val torrents = list(Intent().putExtra("EntityJS", Gson().toJson(entity))) { it.stop().restart().start() }.shown()
        // distinct() collapses copies, so every torrent kept must carry this one name.
        assertEquals(listOf("Северный ветер / North Wind (2025) WEB-DL 1080p | Дубляж"), torrents.map { it.name }.distinct())
    }

    @Test
    fun aFreeTextSearchAndPlayingATorrentMarksItViewed() {
        TvRun.start(*trackers())
        val entity = TMDB.video("tv/201", true)!!
        // The query is searched as given; the entity is passed too, and its id 201 is what the
        // viewed checks below look for.
        val activity = list(Intent().putExtra("SearchQuery", "Город огней 2 сезон").putExtra("EntityJS", Gson().toJson(entity)))
        val torrents = activity.shown()
        assertEquals(listOf("Город огней / City of Lights (2024) 2 сезон WEB-DL 1080p"), torrents.map { it.name }.distinct())
        val rv = activity.findViewById<ViewPager>(R.id.pagerTorrents).findViewById<RecyclerView>(R.id.rvTorrents)
        // without a torrent player the app says so and offers TorrServe
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TvRun.settle(500)
        // With no torrent player installed the click starts an activity asking to install one.
        assertEquals(true, shadowOf(app).nextStartedActivity.getBooleanExtra("install_torrserve", false))

        // After TvRun.torrentPlayer() the same click plays the torrent through a view intent.
        TvRun.torrentPlayer()
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TvRun.settle(500)
        val play = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        // TrackerServer derives the info hash from the torrent's name, so the magnet link must
        // carry the hash for that name.
        assertTrue(play.dataString!!.startsWith("magnet:?xt=urn:btih:" + TrackerServer.infoHash(torrents[0].name)))
        // a long click offers the apps that open it
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        TvRun.settle(500)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // Playing marks the series as viewed and adds it to the history.
        assertTrue(Prefs.viewedMovies.any { it.first == "201" })
        assertTrue(History().get(false).items!!.any { it.id == 201 })
    }

    @Test
    fun aFailingTrackerIsNamedWhileTheOthersShow() {
        // megapeer_host here carries port 81, and the test expects that tracker to be named as not
        // answering while the other sources still show results.
        TvRun.start(
            "accept_license" to true, "jackett_key" to TrackerServer.JACKETT_KEY,
            "megapeer_enable" to true, "megapeer_host" to "http://megapeer.example:81"
        )
        val entity = TMDB.video("movie/101", true)!!
        val texts = mutableListOf<String>()
        assertEquals(3, list(Intent().putExtra("EntityJS", Gson().toJson(entity)), texts).shown().size)
        // Queued work runs after the list appears, so the late message reaches texts.
        TvRun.settle(300)
        assertTrue(texts.toString(), texts.any { it.startsWith("Не ответили: MegaPeer.") })
    }
}
