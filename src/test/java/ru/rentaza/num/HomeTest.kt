/*
 * Exercises CollectionsActivity, the home screen: licence gating, how PageRow headers are built
 * and ordered from preferences and the data source, which cards each page shows, drilling into
 * collections, colour-key shortcuts, and leaving with back. home builds the activity and waits
 * until it finishes or its CollectionsFragment has an adapter. open selects a header and waits
 * until that header's page holds cards, and cards, selected and headers read the fragment's state.
 * ids accepts both TmdbId and Entity cards, since a page may hold either kind.
 */
package ru.rentaza.num

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PageRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.rentaza.num.activity.collections.CollectionsActivity
import ru.rentaza.num.activity.collections.CollectionsFragment
import ru.rentaza.num.activity.collections.MenuOrder
import ru.rentaza.num.activity.collections.Order
import ru.rentaza.num.activity.collections.PageRowsFragment
import ru.rentaza.num.activity.collections.presenters.EntityCollection
import ru.rentaza.num.content.colletions.model_collections.Collection
import ru.rentaza.num.activity.details.DetailsActivity
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class HomeTest {
    /**
     * Holds only the last screen built by home, so tests that build a second screen close this one
     * first.
     */
    private var controller: ActivityController<CollectionsActivity>? = null

    @After
    fun close() {
        controller?.close()
    }

    /**
     * Without an intent the default launch intent is used. The wait ends either on finishing, as
     * when the licence is refused, or once the fragment has an adapter.
     */
    private fun home(intent: Intent? = null): CollectionsActivity {
        val c = if (intent == null) Robolectric.buildActivity(CollectionsActivity::class.java)
        else Robolectric.buildActivity(CollectionsActivity::class.java, intent)
        controller = c.setup()
        TvRun.settleUntil { c.get().isFinishing || c.get().supportFragmentManager.fragments.any { it is CollectionsFragment && it.adapter != null } }
        return c.get()
    }

    /**
     * first() throws if no CollectionsFragment is attached, so this is only called after home has
     * returned.
     */
    private fun CollectionsActivity.fragment() =
        supportFragmentManager.fragments.filterIsInstance<CollectionsFragment>().first()

    /**
     * Only PageRow headers are listed, and any other row kind is skipped.
     */
    private fun CollectionsActivity.headers(): List<String> {
        val rows = fragment().adapter as ArrayObjectAdapter
        return (0 until rows.size()).mapNotNull { (rows.get(it) as? PageRow)?.headerItem?.name }
    }

    /** Selects the row named [name] and returns the cards its page shows. */
    private fun CollectionsActivity.open(name: String): List<Any> {
        val rows = fragment().adapter as ArrayObjectAdapter
        // Throws NoSuchElementException if no PageRow has that name.
        val index = (0 until rows.size()).first { (rows.get(it) as? PageRow)?.headerItem?.name == name }
        fragment().setSelectedPosition(index, false)
        // The selection is posted, so until it runs the cards read are those of the row shown before.
        TvRun.settleUntil { selected() == name && runCatching { cards() }.getOrNull()?.isNotEmpty() == true }
        return cards()
    }

    /**
     * A page shows a single ListRow at index 0. Reading it while the page fragment is still being
     * swapped can throw, which is why open wraps cards in runCatching.
     */
    private fun CollectionsActivity.cards(): List<Any> {
        val page = fragment().rowsSupportFragment as PageRowsFragment
        val row = (page.adapter as ArrayObjectAdapter).get(0) as ListRow
        return (0 until row.adapter.size()).map { row.adapter.get(it) }
    }

    /**
     * Null when the selected row is not a PageRow.
     */
    private fun CollectionsActivity.selected(): String? =
        ((fragment().adapter as ArrayObjectAdapter).get(fragment().selectedPosition) as? PageRow)?.headerItem?.name

    /**
     * Any card that is neither a TmdbId nor an Entity fails the cast.
     */
    private fun ids(cards: List<Any>) = cards.map { (it as? TmdbId)?.id ?: (it as Entity).id }

    @Test
    fun licenceGatesTheFirstRunAndIsRemembered() {
        TvRun.start()
        val first = home()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TvRun.settle(500)
        assertTrue(Prefs.acceptLicense())
        assertFalse(first.isFinishing)
        controller!!.close()

        ShadowDialog.reset()
        home()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun cancellingTheLicenceClosesTheHomeScreen() {
        TvRun.start()
        val activity = home()
        (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
        TvRun.settle(500)
        assertTrue(activity.isFinishing)
        assertFalse(Prefs.acceptLicense())
    }

    @Test
    fun rowsFromTheReleaseServerFollowTheMenuOrder() {
        TvRun.start("accept_license" to true)
        val activity = home()
        assertEquals(
            listOf("Поиск", "Фильмы", "Сериалы", "Мультфильмы", "Мультсериалы", "Аниме", "Лучшие", "4K UHD",
                "Избранное", "История", "Подборки ИИ", "Подборки Okko", "Подборки Filmix", "Подборки IVI",
                "Подборки Amedia", "Настройки"),
            activity.headers().takeWhile { !it.endsWith("год") }
        )
        assertEquals("2026 год", activity.headers()[16])
        assertEquals(listOf(102, 101), ids(activity.open("Фильмы")))
        assertEquals(listOf(201), ids(activity.open("Сериалы")))
        assertEquals(listOf(101), ids(activity.open("4K UHD")))
        assertEquals(listOf(102), ids(activity.open("2026 год")))
    }

    @Test
    fun theMenuOrderSortsAndHidesRowsAndMyChoiceShowsWhenAFilterIsSet() {
        TvRun.start("accept_license" to true, "collections_cat" to "off")
        Prefs.menuOrder = MenuOrder(
            listOf(Order("History", 0, true), Order("MyChoice", 1, true), Order("Movies", 2, false), Order("Serials", 3, true))
        )
        assertEquals(listOf("Поиск", "История", "Сериалы", "Настройки"), home().headers())
        controller!!.close()
        Prefs.filterProvider = 2
        assertEquals(listOf("Поиск", "История", "Мой выбор", "Сериалы", "Настройки"), home().headers())
    }

    @Test
    fun rowsFromTmdbComeFromTrendingTopAndDiscover() {
        TvRun.start("accept_license" to true, "data_source" to "1")
        val activity = home()
        assertTrue(activity.headers().contains("Аниме-сериалы"))
        // trending movies of the last three years, most popular first, without animation
        assertEquals(listOf(102, 101), ids(activity.open("Фильмы")))
        assertEquals(listOf(103, 105, 104, 101, 102), ids(activity.open("Лучшие")))
        assertEquals(listOf(203), ids(activity.open("Аниме-сериалы")))
        assertEquals(listOf(104), ids(activity.open("Мультфильмы")))
    }

    @Test
    fun inlineCollectionsShowTheSourcesCollectionsAndTheirTitles() {
        TvRun.start("accept_license" to true, "collections_cat" to "2")
        val activity = home()
        assertTrue(activity.headers().contains("Во льдах"))
        assertEquals(listOf(101, 102), ids(activity.open("Во льдах")))
        // a card bound again before its first title is looked up shows the second
        val row = ((activity.fragment().rowsSupportFragment as PageRowsFragment).adapter as ArrayObjectAdapter).get(0) as ListRow
        val presenter = row.adapter.presenterSelector.getPresenter(row.adapter.get(0))
        val card = presenter.onCreateViewHolder(android.widget.FrameLayout(activity))
        val second = ru.rentaza.num.tmdb.TMDB.video("movie/102", true)!!
        presenter.onBindViewHolder(card, row.adapter.get(0))
        presenter.onBindViewHolder(card, second)
        TvRun.settle(1000)
        assertTrue(card.view.findViewById<android.widget.TextView>(R.id.tvCardText).text.startsWith(second.title!!))
        controller!!.close()
        // a link naming a collection selects its row
        val link = Intent(org.robolectric.RuntimeEnvironment.getApplication(), CollectionsActivity::class.java).putExtra("CName", "Во льдах")
        assertEquals("Во льдах", home(link).selected())
    }

    @Test
    fun aCollectionsRowListsTheSourcesCollectionsAndOpensOne() {
        TvRun.start("accept_license" to true)
        val activity = home()
        val collections = activity.open("Подборки Filmix")
        assertEquals(listOf("Для всей семьи"), collections.map { (it as Collection).name })
        // the card shows the poster, which the release server answers
        val family = collections[0] as Collection
        assertEquals("", family.backdrop_path)
        assertEquals("image/png", TvRun.answerType(family.poster_path))
        val page = activity.fragment().rowsSupportFragment as PageRowsFragment
        page.onItemViewClickedListener.onItemClicked(null, collections[0], null, null)
        TvRun.settle(500)
        assertEquals(EntityCollection, activity.cards()[0])
        assertEquals(listOf(104, 202), ids(activity.cards().drop(1)))
        page.onItemViewClickedListener.onItemClicked(null, EntityCollection, null, null)
        TvRun.settleUntil { activity.cards().firstOrNull() is Collection }
        assertEquals(1, activity.cards().size)
    }

    @Test
    fun aCardOpensItsTitleAndTheColourKeysJumpToTheirRows() {
        TvRun.start("accept_license" to true)
        val activity = home()
        activity.open("Фильмы")
        val page = activity.fragment().rowsSupportFragment as PageRowsFragment
        val row = (page.adapter as ArrayObjectAdapter).get(0) as ListRow
        page.onItemViewClickedListener.onItemClicked(null, row.adapter.get(0), null, row)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, started.component?.className)
        assertEquals(102, started.getIntExtra("id", -1))
        assertEquals("movies", started.getStringExtra("Provider"))

        activity.onKeyDown(KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_YELLOW))
        TvRun.settle(500)
        assertEquals("Избранное", activity.selected())
        activity.onKeyDown(KeyEvent.KEYCODE_PROG_BLUE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE))
        TvRun.settle(500)
        assertEquals("История", activity.selected())
    }

    /**
     * Extends SecurityException so that throwing it from checkExit propagates out of System.exit
     * to the caller.
     */
    private class Exit(val status: Int) : SecurityException("exit $status")

    /** Runs [block] with System.exit turned into an [Exit]; returns the status it was called with. */
    private fun exitStatus(block: () -> Unit): Int? {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        try {
            block()
        } catch (e: Exit) {
            return e.status
        } finally {
            System.setSecurityManager(previous)
        }
        return null
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        TvRun.start("accept_license" to true, "exit_by_long_click" to false)
        val activity = home()
        assertEquals(null, exitStatus { activity.onBackPressedDispatcher.onBackPressed() })
        assertTrue(activity.exitBack)
        TvRun.settle(2500)
        assertFalse(activity.exitBack)
        assertEquals(null, exitStatus { activity.onBackPressedDispatcher.onBackPressed() })
        assertEquals(0, exitStatus { activity.onBackPressedDispatcher.onBackPressed() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLongBackLeavesWhenTheSettingSaysSo() {
        TvRun.start("accept_license" to true)
        val activity = home()
        assertEquals(null, exitStatus { activity.onBackPressedDispatcher.onBackPressed() })
        assertFalse(activity.exitBack)
        val longBack = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertEquals(0, exitStatus { activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, longBack) })
    }

    @Test
    fun aChannelLinkSelectsItsRow() {
        TvRun.start("accept_license" to true)
        val activity = home(Intent(Intent.ACTION_VIEW, Uri.parse("num://ru.rentaza.num/update_channel/Сериалы")))
        assertEquals("Сериалы", activity.selected())
    }
}
