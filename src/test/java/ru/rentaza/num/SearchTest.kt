/*
 * Checks search on the home screen: the typed-query dialog, empty and unmatched queries, the
 * history drop-down, voice input through Speech, the AI collections page answered through
 * GenerativeModel.service, and the app's suggestion provider with its voice commands. home builds
 * CollectionsActivity and waits for its fragment's adapter. select moves to a header, and for
 * Поиск and Подборки ИИ that brings up the search dialog that typeAndSearch then fills. close also
 * clears GenerativeModel.service, so a handler set by one test cannot answer in the next.
 */
package ru.rentaza.num

import android.Manifest
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.speech.RecognitionService
import android.view.KeyEvent
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PageRow
import com.google.ai.client.generativeai.GenerativeModel
import kotlinx.coroutines.runBlocking
import net.gotev.speech.Speech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ru.rentaza.num.activity.collections.CollectionsActivity
import ru.rentaza.num.activity.collections.CollectionsFragment
import ru.rentaza.num.activity.collections.PageRowsFragment
import ru.rentaza.num.activity.details.DetailsActivity
import ru.rentaza.num.search.SearchAI
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class SearchTest {
    private var controller: ActivityController<CollectionsActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        controller?.close()
        // Reset here because the service handler is static and would otherwise outlive this test.
        GenerativeModel.service = null
    }

    private fun home(): CollectionsActivity {
        controller = Robolectric.buildActivity(CollectionsActivity::class.java).setup()
        val activity = controller!!.get()
        TvRun.settleUntil { activity.supportFragmentManager.fragments.any { it is CollectionsFragment && it.adapter != null } }
        return activity
    }

    private fun CollectionsActivity.fragment() = supportFragmentManager.fragments.filterIsInstance<CollectionsFragment>().first()

    private fun CollectionsActivity.page() = fragment().rowsSupportFragment as PageRowsFragment

    private fun CollectionsActivity.row(): ListRow = (page().adapter as ArrayObjectAdapter).get(0) as ListRow

    /**
     * Casts every card to Entity, so this works only on pages that hold titles.
     */
    private fun CollectionsActivity.cards(): List<Int?> = row().adapter.let { a -> (0 until a.size()).map { (a.get(it) as Entity).id } }

    /**
     * Throws if no PageRow has that name. The 1 s settle lets the page and any dialog it opens
     * appear.
     */
    private fun CollectionsActivity.select(name: String) {
        val rows = fragment().adapter as ArrayObjectAdapter
        fragment().setSelectedPosition((0 until rows.size()).first { (rows.get(it) as? PageRow)?.headerItem?.name == name }, false)
        TvRun.settle(1000)
    }

    /** Types [query] into the open search dialog and presses its search button. */
    private fun typeAndSearch(query: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // When the field has no android.R.id.edit id, the view tree is searched for it instead.
        val field = dialog.findViewById<AutoCompleteTextView>(android.R.id.edit) ?: findField(dialog)
        field.setText(query)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TvRun.settle(1500)
        return dialog
    }

    private fun findField(dialog: AlertDialog): AutoCompleteTextView {
        // Depth-first search that returns the first AutoCompleteTextView it finds.
        fun find(v: android.view.View): AutoCompleteTextView? = when (v) {
            is AutoCompleteTextView -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun aTypedQueryShowsItsTitlesInTheSearchRowAndACardOpensOne() {
        TvRun.start("accept_license" to true)
        val activity = home()
        activity.onKeyDown(KeyEvent.KEYCODE_PROG_RED, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
        typeAndSearch("ветер")
        TvRun.settleUntil { activity.row().headerItem.name == "Поиск: ветер" }
        assertEquals(listOf(102, 101), activity.cards())
        activity.page().onItemViewClickedListener.onItemClicked(null, activity.row().adapter.get(1), null, activity.row())
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component?.className)
        assertEquals(101, details.getIntExtra("id", -1))
        assertEquals(listOf("ветер"), Prefs.getSearchHistory(app))
    }

    @Test
    fun anEmptyQueryIsRefusedAndAQueryWithoutMatchesShowsAnEmptyRow() {
        TvRun.start("accept_license" to true)
        val activity = home()
        activity.select("Поиск")
        typeAndSearch("   ")
        assertTrue(TvRun.texts(activity.window.decorView).contains("Пустой запрос"))
        PageRowsFragment.showSearchDialog(activity.page())
        typeAndSearch("кракозябра")
        assertEquals("Поиск: кракозябра", activity.row().headerItem.name)
        assertEquals(emptyList<Int>(), activity.cards())
    }

    @Test
    fun theHistoryIsOfferedNewestFirstAndAnEntryCanBeRemoved() {
        TvRun.start("accept_license" to true)
        listOf("лиса", "город", "лиса").forEach {
            with(Prefs) { app.addSearchHistory(it) }
            Thread.sleep(5)
        }
        val activity = home()
        activity.select("Поиск")
        // the drop-down opens from the field, as the down key does
        val field = findField(ShadowDialog.getLatestDialog() as AlertDialog)
        field.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        TvRun.settle(300)
        // The popup's content is either the ListView itself or a group whose first child is the
        // ListView.
        val list = shadowOf(app).latestPopupWindow.contentView.let { it as? android.widget.ListView ?: (it as android.view.ViewGroup).getChildAt(0) as android.widget.ListView }
        fun entries() = (0 until list.count).map { list.getItemAtPosition(it) }
        fun row(text: String): android.view.View {
            // Measuring and laying out creates the child views, so each entry's index is also its
            // child index within 800 by 600.
            list.measure(0, 0); list.layout(0, 0, 800, 600)
            return list.getChildAt(entries().indexOf(text))
        }
        assertEquals(listOf("лиса", "город"), entries())
        row("лиса").performLongClick()
        TvRun.settle(300)
        assertEquals(listOf("город"), entries())
        assertEquals(listOf("город"), Prefs.getSearchHistory(app))
        list.performItemClick(row("город"), 0, 0)
        TvRun.settleUntil { activity.row().headerItem.name == "Поиск: город" }
        assertEquals("Поиск: город", activity.row().headerItem.name)
    }

    @Test
    fun voiceFillsTheQueryAndSearchesAndWithoutARecognizerTheAppSaysSo() {
        TvRun.start("accept_license" to true)
        val activity = home()
        // without the permission nothing listens, and the permission is asked for
        activity.select("Поиск")
        assertFalse(Speech.getInstance()?.isListening == true)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission?.requestedPermissions?.first())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowDialog.reset()
        PageRowsFragment.showSearchDialog(activity.page())
        TvRun.settle(500)
        assertTrue(TvRun.texts(activity.window.decorView).contains("Голосовой ввод недоступен на этом устройстве"))

        val recognizer = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.voice"; name = "com.example.voice.Recognizer" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        // a cancelled dialog stops listening, so a late result searches nothing
        PageRowsFragment.showSearchDialog(activity.page())
        TvRun.settle(300)
        assertTrue(Speech.getInstance()!!.isListening)
        ShadowDialog.getLatestDialog().cancel()
        TvRun.settle(300)
        assertFalse(Speech.getInstance()!!.isListening)
        PageRowsFragment.showSearchDialog(activity.page())
        TvRun.settle(300)
        Speech.getInstance()!!.hear(listOf("тихая", "гавань"))
        TvRun.settleUntil { activity.row().headerItem.name == "Поиск: тихая гавань" }
        assertEquals(listOf(103), activity.cards())
    }

    @Test
    fun theAiPageAsksTheServiceAndKeepsTitlesWithinAYear() {
        TvRun.start("accept_license" to true, "google_ai_key" to "test-key")
        var prompt = ""
        GenerativeModel.service = { _, _, p ->
            prompt = p
            "Quiet Harbor (1994); Dawn Blade (2020); Le Renard et la Lune (2024); Nothing at all"
        }
        val activity = home()
        activity.select("Подборки ИИ")
        typeAndSearch("уютное кино")
        TvRun.settleUntil { activity.row().headerItem.name.endsWith("уютное кино") }
        assertTrue(prompt.endsWith("уютное кино"))
        assertEquals(listOf(103, 104), activity.cards())
    }

    @Test
    fun aiSearchNeedsAKey() {
        TvRun.start()
        GenerativeModel.service = { _, _, _ -> "Quiet Harbor (1995)" }
        assertEquals(emptyList<Entity>(), runBlocking { SearchAI.search("что-нибудь") })
        // a key set afterwards is the one the service gets
        var key = ""
        GenerativeModel.service = { _, k, _ -> key = k; "Quiet Harbor (1995)" }
        Prefs.appPrefs.edit().putString("google_ai_key", "later-key").commit()
        runBlocking { SearchAI.search("что-нибудь") }
        assertEquals("later-key", key)
    }

    /**
     * Queries the suggestion provider with query as the selection argument. The result can be
     * null, as the empty query shows.
     */
    private fun suggest(query: String) = app.contentResolver.query(
        Uri.parse("content://ru.rentaza.num.search/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", arrayOf(query), null
    )

    @Test
    fun theSearchProviderAnswersTitlesCollectionsAndVoiceCommands() {
        TvRun.start("collections_cat" to "5")
        suggest("город")!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("Город огней", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))
            assertEquals("201", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)))
            assertEquals("tv", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)))
        }
        // a collection's name gives its titles
        suggest("ночные детективы")!!.use { c -> assertEquals(1, c.count) }
        suggest("покажи показать все сериалы")!!.use { c ->
            c.moveToFirst()
            assertEquals("Город огней", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))
        }
        Prefs.appPrefs.edit().putBoolean("enable_backdrop", true).commit()
        suggest("num отключить фон")!!.use { c -> assertEquals(0, c.count) }
        assertFalse(Prefs.enableBackdrop())
        suggest("что такое num")?.close()
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("show_info", false))
        suggest("удалить num")?.close()
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).nextStartedActivity.action)
        assertNull(suggest(""))
    }
}
