/*
 * Drives the settings screens under Robolectric on a Russian-language landscape TV configuration
 * and checks that each choice lands in Prefs, App, Urls or files, and that choices needing it set
 * SettingsActivity.needRestart or updateOnClose. Each test first calls TvRun.start with the
 * preference values it needs, then builds the activity through settings(), which stores the
 * controller so close() can tear it down after the test. Sub-screens are reached through open()
 * and entries are clicked through click(); both let TvRun.settle run queued work before the test
 * reads the result.
 */
package ru.rentaza.num

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import ru.rentaza.num.activity.MainActivity
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.filter_editor.FilterAdapter
import ru.rentaza.num.activity.filter_editor.FilterEditorActivity
import ru.rentaza.num.activity.fragments.InfoFragment
import ru.rentaza.num.activity.fragments.NumSettingsFragment
import ru.rentaza.num.activity.fragments.SettingFragment
import ru.rentaza.num.activity.menu_order.MenuOrderActivity
import ru.rentaza.num.app.App
import ru.rentaza.num.filter.FilterData
import ru.rentaza.num.filter.FiltersData
import ru.rentaza.num.filter.FltData
import ru.rentaza.num.standin.ProxyServer
import ru.rentaza.num.standin.StandIns
import ru.rentaza.num.standin.TvProviderStandIn
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.Urls
import ru.rentaza.num.activity.collections.CollectionsActivity
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil

/**
 * The qualifiers select the Russian locale and a television screen, which the Russian summaries
 * and messages asserted below depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class SettingsTest {
    /**
     * A getter rather than a stored value, so each test reads the application Robolectric created
     * for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by settings() and closed in close(); other controllers a test builds are not held here.
     */
    private var controller: ActivityController<SettingsActivity>? = null

    @After
    fun close() {
        // The safe call matters because some tests never open the settings screen, such as
        // proxySettingsBecomeTheClientsProxy, and leave this null.
        controller?.close()
    }

    /**
     * Runs the activity through setup, optionally with a given intent, and returns it with the
     * first NumSettingsFragment, or null when another fragment is shown, as with the show_info
     * extra.
     */
    private fun settings(intent: Intent? = null): Pair<SettingsActivity, NumSettingsFragment?> {
        controller = (if (intent == null) Robolectric.buildActivity(SettingsActivity::class.java)
        else Robolectric.buildActivity(SettingsActivity::class.java, intent)).setup()
        // Queued work runs before the fragment list is read, so fragments added after setup are
        // found.
        TvRun.settle(500)
        val activity = controller!!.get()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<NumSettingsFragment>().firstOrNull()
    }

    /** Opens the screen of the settings entry [key], as a click on it does, and returns its fragment. */
    private inline fun <reified T> SettingsActivity.open(prefs: NumSettingsFragment, key: String): T {
        // The preference must exist or the !! throws; the activity's own fragment-switching
        // handler then replaces the shown screen.
        onPreferenceStartFragment(prefs, prefs.findPreference<Preference>(key)!!)
        TvRun.settle(500)
        // single() fails the test when no fragment of type T, or more than one, is attached after
        // the switch.
        return supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun NumSettingsFragment.click(key: String) {
        // performClick runs the preference's own click handling, which may open a dialog that the
        // test then reads through ShadowDialog.
        findPreference<Preference>(key)!!.performClick()
        TvRun.settle(500)
    }

    @Test
    fun myChoiceSectionsAreABitmaskAndTheOtherFiltersWaitForThem() {
        TvRun.start("accept_license" to true)
        val (_, prefs) = settings()
        // Genre filtering stays disabled while no section has been chosen.
        assertFalse(prefs!!.findPreference<Preference>("filter_genres")!!.isEnabled)
        prefs.click("filter_provider")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // sections: movies (bit 0) and cartoons (bit 2); with the release server the 4K entry is bit 6
        shadowOf(dialog.listView).performItemClick(0)
        shadowOf(dialog.listView).performItemClick(2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TvRun.settle(300)
        // Items 0 and 2 set bits 0 and 2, so the stored mask is 1 + 4 = 5.
        assertEquals(5, Prefs.filterProvider)
        // The summary joins the names of the chosen sections with a comma, in list order.
        assertEquals("Фильмы, Мультфильмы", prefs.findPreference<Preference>("filter_provider")!!.summary)
        assertTrue(prefs.findPreference<Preference>("filter_genres")!!.isEnabled)
        // needRestart is read from the class, not the instance, so it reports what any settings
        // change set during the test.
        assertTrue(SettingsActivity.needRestart)
    }

    @Test
    fun cacheAndHistoriesAreClearedAndTheSourceFlagsARestart() {
        TvRun.start("accept_license" to true)
        // 2048 bytes give a size in kilobytes, so before clearing the summary must end in КБ.
        File(app.cacheDir, "posters").apply { mkdirs() }.resolve("p.png").writeBytes(ByteArray(2048))
        // Created so that clear_history has a file to delete.
        File(app.filesDir, "history.list").writeText("[]")
        with(Prefs) { app.addSearchHistory("лиса") }
        val (_, prefs) = settings()
        // the size of the cache shows first
        assertTrue(prefs!!.findPreference<Preference>("clear_cache")!!.summary.toString().endsWith("КБ"))
        prefs.click("clear_cache")
        // After clearing, the size is computed again and shown as zero bytes.
        assertEquals("0 Б", prefs.findPreference<Preference>("clear_cache")!!.summary)
        prefs.click("clear_history")
        assertFalse(File(app.filesDir, "history.list").exists())
        prefs.click("clear_search_history")
        assertEquals(emptyList<String>(), Prefs.getSearchHistory(app))
        // updating now fills the home channels
        val tv = TvProviderStandIn.install()
        prefs.click("update_data")
        // The wait ends once nine channel rows exist; the assertion after it fails the test if
        // they never do.
        TvRun.settleUntil { tv.tables["channel"].orEmpty().size >= 9 }
        assertTrue(tv.tables["channel"].orEmpty().size >= 9)
        // callChangeListener runs only the change listener and does not store the value, which is
        // enough for the source change to flag a restart.
        prefs.findPreference<ListPreference>("data_source")!!.callChangeListener("1")
        assertTrue(SettingsActivity.needRestart)
    }

    @Test
    fun proxySettingsBecomeTheClientsProxy() {
        // With these values App.setProxy builds a SOCKS proxy to the given host and port; once
        // tmdb_access is changed to 0 the same call leaves no proxy.
        TvRun.start("tmdb_access" to "2", "proxy_host" to "127.0.0.9", "proxy_port" to "8888", "proxy_type" to "2")
        // setProxy reads the preferences when it is called, so it is called again after the
        // change.
        App.setProxy()
        assertEquals(Proxy.Type.SOCKS, App.proxy?.type())
        // InetSocketAddress.toString puts a host part and '/' before the address, so only the text
        // after '/' is compared.
        assertEquals("127.0.0.9:8888", App.proxy?.address().toString().substringAfter('/'))
        // commit writes synchronously, so the next setProxy already sees the new value.
        Prefs.appPrefs.edit().putString("tmdb_access", "0").commit()
        App.setProxy()
        assertNull(App.proxy)
        assertEquals("custom", Prefs.networkMode)
    }

    @Test
    fun testConnectionGoesThroughTheProxyAndShowsTheAnswer() {
        // The proxy points at ProxyServer's port with its user and password, and ProxyServer
        // records each tunnel request it gets in StandIns.requests.
        TvRun.start(
            "accept_license" to true, "proxy_type" to "1", "proxy_host" to "127.0.0.5", "proxy_port" to ProxyServer.PORT.toString(),
            "proxy_user" to ProxyServer.USER, "proxy_pass" to ProxyServer.PASSWORD
        )
        val (_, prefs) = settings()
        // Both the stored value and the listener are set, so the screen and the change handling
        // agree before the connection test runs.
        prefs!!.findPreference<ListPreference>("tmdb_access")!!.apply { value = "2"; callChangeListener("2") }
        TvRun.settle(500)
        val test = prefs.findPreference<Preference>("test_proxy_connection")!!
        test.performClick()
        // the stand-in TMDB has no title 550, the test's address
        TvRun.settleUntil(20000) { test.summary == "Ошибка HTTP 404" }
        assertEquals("Ошибка HTTP 404", test.summary)
        // The CONNECT line shows the test request was tunnelled through the proxy to the TMDB API
        // host on port 443.
        assertTrue("proxy CONNECT api.themoviedb.org:443" in StandIns.requests)
    }

    @Test
    fun theAlternativeTmdbHostsApplyAtOnce() {
        TvRun.start("accept_license" to true)
        val (_, prefs) = settings()
        // both choices are stored under one hidden key, so the image switch, written last, moves both
        val images = prefs!!.findPreference<Preference>("tmdb_images_alt_key")!!
        // One click turns the alternative hosts on; the second click at the end turns them off
        // again.
        images.performClick()
        // The hosts change after queued work runs, so the test waits until imageHost leaves the
        // default host.
        TvRun.settleUntil { Urls.imageHost != "image.tmdb.org" }
        assertEquals("metadata-proxy.example" to "imagetmdb.com", Urls.apiHost to Urls.imageHost)
        // Fetched after the switch, so both the API request and the poster link carry the new
        // hosts.
        val card = TMDB.video("movie/103", true)!!
        assertEquals("Тихая гавань", card.title)
        assertTrue(card.poster_path!!.startsWith("https://imagetmdb.com/"))
        // The rewritten poster address must still answer with a PNG image.
        assertEquals("image/png", TvRun.answerType(card.poster_path!!))
        assertTrue(StandIns.requests.any { it.startsWith("metadata-proxy.example /3/movie/103") })
        // A host change flags both an update when the screen closes and a restart.
        assertTrue(SettingsActivity.updateOnClose && SettingsActivity.needRestart)
        images.performClick()
        TvRun.settleUntil { Urls.imageHost == "image.tmdb.org" }
        assertEquals("api.themoviedb.org" to "image.tmdb.org", Urls.apiHost to Urls.imageHost)
    }

    @Test
    fun themeLanguageAndLayoutApplyAndClosingRestartsTheHome() {
        TvRun.start("accept_license" to true)
        // A channel is made before the settings open, so there are channels for the theme change
        // to drop.
        val tv = TvProviderStandIn.install()
        ru.rentaza.num.channels.ChannelManager.update("movies", listOf(ru.rentaza.num.content.TmdbId(101, "movie")))
        TvRun.settleUntil { tv.tables["channel"].orEmpty().isNotEmpty() }
        settings()
        // choose fetches the fragment afresh on every call instead of holding one, and stores the
        // value only when the listener accepts it, as a list choice does.
        fun choose(key: String, value: String) {
            val prefs = controller!!.get().supportFragmentManager.fragments.filterIsInstance<NumSettingsFragment>().first()
            prefs.findPreference<ListPreference>(key)!!.apply { if (callChangeListener(value)) this.value = value }
            TvRun.settle(300)
        }
        // a new theme drops the home channels, made in the old colours; closing makes them again
        val old = tv.tables["channel"].orEmpty().keys.toList()
        choose("app_theme", "ua")
        assertEquals(R.style.Theme_Num_UA, ThemeUtil.selectedTheme)
        assertTrue(old.none { it in tv.tables["channel"].orEmpty() })
        choose("app_locale", "en")
        assertEquals("en", App.lang)
        choose("row_count", "2")
        choose("density", "1.5")
        assertTrue(SettingsActivity.needRestart)

        // A running task topped by CollectionsActivity lets the close handling find the home
        // screen to restart.
        val home = android.app.ActivityManager.RunningTaskInfo().apply { topActivity = android.content.ComponentName(app, CollectionsActivity::class.java) }
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setTasks(listOf(home))
        // Pausing and stopping run the close handling, which starts the home activity again.
        controller!!.pause().stop()
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(CollectionsActivity::class.java.name, restart.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK makes the new start replace the existing task instead of
        // stacking on it.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun theMenuOrderScreenMovesAndHidesRows() {
        TvRun.start()
        val c = Robolectric.buildActivity(MenuOrderActivity::class.java).setup()
        val list = c.get().findViewById<RecyclerView>(android.R.id.list)
        // Measuring and laying out by hand makes the RecyclerView bind rows so holders can be
        // found by position; it is done again after the move, since rows are rebound.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        second.findViewById<ImageButton>(R.id.btn_up).performClick()
        // Moving the second row up makes Movies the row with the lowest order.
        assertEquals("Movies", Prefs.menuOrder.menus.minByOrNull { it.order }!!.name)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // After the move Movies sits at position 0, so this switch hides it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.switchVisible).performClick()
        assertFalse(Prefs.menuOrder.menus.first { it.name == "Movies" }.visible)
        c.close()
    }

    /** The backup screen, with the storage permission it asks for granted. */
    private fun backup(): ru.rentaza.num.activity.fragments.BackupSettingsFragment {
        TvRun.start("accept_license" to true)
        // Granted before the activity starts, so the backup screen does not ask for them.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (activity, prefs) = settings()
        return activity.open(prefs!!, "backup")
    }

    @Test
    fun favouritesAndHistoryGoToTheBackupFolderAndComeBack() {
        val backup = backup()
        // One card is used to add, remove and check, so all three steps refer to the same entity.
        val ent = ru.rentaza.num.tmdb.TMDB.video("movie/103")!!
        ru.rentaza.num.content.releases.Favorite.addEntity(ent)
        // Save and load report success as true; removing the favourite between them means only the
        // restore can bring it back.
        assertTrue(backup.saveFavorite())
        ru.rentaza.num.content.releases.Favorite.remEntity(ent)
        assertFalse(ru.rentaza.num.content.releases.Favorite().isInFavorite(ent))
        assertTrue(backup.loadFavorite())
        assertTrue(ru.rentaza.num.content.releases.Favorite().isInFavorite(ent))
        // a backup that is not there restores nothing
        File(ru.rentaza.num.activity.utils.DIR, "history.backup").delete()
        assertFalse(backup.loadHistory())
    }

    @Test
    fun importedSettingsFlagARestartAndFiltersComeBackUnlessTheirBackupIsCorrupt() {
        val backup = backup()
        // Written in the SharedPreferences XML form with a string, a boolean and an int entry, so
        // each kind of value is checked on import.
        File(ru.rentaza.num.activity.utils.DIR, "settings.backup").apply { parentFile!!.mkdirs() }
            .writeText("<map><string name=\"app_theme\">rogach</string><boolean name=\"simple_torrents\" value=\"true\"/><int name=\"n\" value=\"7\"/></map>")
        assertTrue(backup.loadSettings())
        TvRun.settle(100)
        assertEquals("rogach", Prefs.appPrefs.getString("app_theme", ""))
        // Importing simple_torrents both sets the value and flags a restart.
        assertTrue(Prefs.simpleTorrents() && SettingsActivity.needRestart)
        assertEquals(7, Prefs.appPrefs.getInt("n", 0))
        // a damaged settings backup imports nothing
        File(ru.rentaza.num.activity.utils.DIR, "settings.backup").writeText("<map><string name=")
        // XML cut off mid-tag makes loadSettings return false.
        assertFalse(backup.loadSettings())

        // The default filters are backed up, then replaced by an empty set, so only the restore
        // can bring them back.
        FilterData.saveFilters(FilterData.default)
        assertTrue(backup.saveFilters())
        FilterData.saveFilters(FiltersData(emptyList()))
        assertTrue(backup.loadFilters())
        assertEquals(FilterData.default.filters, FilterData.readFilters()!!.filters)
        File(ru.rentaza.num.activity.utils.DIR, "filter.backup").writeText("{\"filters\": [")
        // A cut-off JSON backup still reports success, yet afterwards readFilters returns null.
        assertTrue(backup.loadFilters())
        assertNull(FilterData.readFilters())
    }

    @Test
    fun aNewJackettHostGivesItsKeyAndATorrServerLinkIsPinged() {
        TvRun.start("accept_license" to true)
        val (activity, prefs) = settings()
        val trackers = activity.open<ru.rentaza.num.activity.fragments.RetrackerFragment>(prefs!!, "retrackers")
        val host = trackers.findPreference<androidx.preference.EditTextPreference>("jackett_host")!!
        // The listener runs first and the text is stored only if it accepts, as the edit dialog
        // does; the new host makes the app fetch its key into Prefs, which the test waits for.
        if (host.callChangeListener("http://jac.red")) host.text = "http://jac.red"
        TvRun.settleUntil { Prefs.jackettKey == ru.rentaza.num.standin.TrackerServer.JACKETT_KEY }
        assertEquals(ru.rentaza.num.standin.TrackerServer.JACKETT_KEY, trackers.findPreference<Preference>("jackett_key")!!.summary)
        // The link is given without a scheme; the test then waits for the server's name and
        // version to appear in the window.
        trackers.findPreference<Preference>("torrserver_parser_link")!!.callChangeListener("torrserver.example:8090/")
        TvRun.settleUntil { TvRun.texts(activity.window.decorView).contains("TorrServer MatriX.135") }
        assertTrue(TvRun.texts(activity.window.decorView).contains("TorrServer MatriX.135"))
    }

    @Test
    fun theQualityChoiceIsSaved() {
        TvRun.start("accept_license" to true)
        settings()
        // a recreated screen still names the screen it opens
        val activity = controller!!.recreate().get()
        val prefs = activity.supportFragmentManager.fragments.filterIsInstance<NumSettingsFragment>().single()
        val quality = activity.open<ru.rentaza.num.activity.fragments.TorrentsQualityFragment>(prefs, "torrents_quality")
        // The title bar must show the title of the entry that opened the screen.
        assertEquals(prefs.findPreference<Preference>("torrents_quality")!!.title, activity.findViewById<android.widget.TextView>(R.id.settings_title).text)
        quality.findPreference<Preference>("torrents_filter_quality")!!.performClick()
        TvRun.settle(300)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(4) // WEB-DL 1080p
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TvRun.settle(300)
        // That choice is stored as the one-element list shown.
        assertEquals(listOf("200"), Prefs.torrentsQuality)
    }

    @Test
    fun theFilterEditorAddsReplacesDeletesAndSavesNamedFilters() {
        TvRun.start("accept_license" to true)
        val (activity, prefs) = settings()
        val torrents = activity.open<ru.rentaza.num.activity.fragments.TorrentsSettingsFragment>(prefs!!, "torrents_settings")
        torrents.findPreference<Preference>("torrent_filter")!!.performClick()
        // Robolectric records started activities without launching them, so the editor is built
        // from the recorded intent.
        val editor = Robolectric.buildActivity(FilterEditorActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val rv = editor.findViewById<RecyclerView>(R.id.rvFilters)
        // Each click lets queued work run before the next step.
        fun click(id: Int) = editor.findViewById<View>(id).performClick().also { TvRun.settle(100) }
        fun type(name: String, filter: String, regex: Boolean) {
            editor.findViewById<EditText>(R.id.etName).setText(name)
            editor.findViewById<EditText>(R.id.etFilter).setText(filter)
            editor.findViewById<Switch>(R.id.switchUseRegex).isChecked = regex
        }
        fun select(name: String) {
            // Rows are laid out first so the holder at the matching adapter position exists.
            rv.measure(0, 0); rv.layout(0, 0, 1920, 4000)
            val at = (rv.adapter as FilterAdapter).filters.indexOfFirst { it.name == name }
            rv.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        }
        // Default first loads the default filter list.
        click(R.id.btnDefault)
        // an added row shows, and Default then shrinks the shown list
        type("0: A", "a", false)
        click(R.id.btnAdd)
        select("0: A")
        click(R.id.btnDefault)
        type("6: Дубляж", "дубляж", false)
        click(R.id.btnAdd)
        // Selecting an existing row fills nothing itself; the fields typed next and Replace
        // overwrite that row, here making 5: 720 a regex filter.
        select("5: 720")
        type("5: 720", "720p|2160p", true)
        click(R.id.btnReplace)
        select("2: HEVC")
        click(R.id.btnDelete)
        click(R.id.btnSave)
        // Save stores the list and finishes the editor.
        assertTrue(editor.isFinishing)
        val saved = FilterData.readFilters()!!.filters
        // 0: A is absent because Default was pressed again after it was added, and 2: HEVC because
        // it was deleted.
        assertEquals(listOf("1: Лицензия", "3: 4K", "4: 1080", "5: 720", "6: Дубляж"), saved.map { it.name })
        assertEquals(FltData("5: 720", "720p|2160p", true), saved[3])
    }

    @Test
    fun aboutShowsTheVersionAndTheOlderScreenStarts() {
        TvRun.start("accept_license" to true)
        // The show_info extra opens the info screen, so no NumSettingsFragment is returned.
        val (activity, _) = settings(Intent(app, SettingsActivity::class.java).putExtra("show_info", true))
        assertNotNull(activity.supportFragmentManager.fragments.filterIsInstance<InfoFragment>().firstOrNull())
        assertTrue(TvRun.texts(activity.window.decorView).contains("О приложении, версия 1.0.154"))
        // a link shows as a QR code
        activity.findViewById<View>(R.id.telegram).performClick()
        TvRun.settle(300)
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)

        // The older settings screen is MainActivity, whose SettingFragment also offers
        // clear_cache.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TvRun.settle(500)
        // its logo clears the cache
        File(app.cacheDir, "a.cache").writeText("x")
        main.get().findViewById<View>(R.id.ivLogo).performClick()
        assertFalse(File(app.cacheDir, "a.cache").exists())
        val older = main.get().supportFragmentManager.fragments.filterIsInstance<SettingFragment>().single()
        assertNotNull(older.findPreference<Preference>("clear_cache"))
        main.close()
    }

    @Test
    fun theOlderAboutShowsItsLinksAndOpensOneInTheBrowser() {
        TvRun.start("accept_license" to true)
        val main = TvRun.olderScreen("info_about")
        val links = listOf(R.id.paypal, R.id.yandex, R.id.telegram).map { main.get().findViewById<View>(it) }
        // Each link must be visible and drawn with the shared buttonsAlpha.
        assertTrue(links.all { it.isShown && it.alpha == SettingsActivity.buttonsAlpha })
        links[2].performClick()
        // The third link opens its address in a browser through a view intent.
        assertEquals("https://t.me/example_channel", TvRun.nextView().dataString)
        main.close()
    }
}
