/*
 * Builds a Leanback TV browse screen: a left header menu of sections, collection rows and year
 * rows, with each selected header shown through a PageRowsFragment created by
 * pageRowFragmentFactory. In onCreate, WaitFragment first fetches collections and movies. It then
 * runs setupUI, loadRows and setupSearch in order on the Main dispatcher, and starts
 * checkForUpdates and the section loaders on IO. loadRows rebuilds the whole adapter from
 * preferences and the saved menu order, then picks the first selection from the intent extra
 * "CName". The host forwards key and back presses to onKeyDown, onBackPressed and onKeyUp, which
 * move the header selection by hand. Every coroutine runs under one Job, whose children are
 * cancelled in onDestroyView.
 */
package ru.rentaza.num.activity.collections

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.SectionRow
import androidx.preference.PreferenceManager
import java.time.LocalDateTime
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.BGManager
import ru.rentaza.num.activity.utils.getScreenHeight
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.activity.wait.WaitFragment
import ru.rentaza.num.app.App
import ru.rentaza.num.content.colletions.CollectionProvider
import ru.rentaza.num.content.releases.Movies
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils
import kotlin.coroutines.CoroutineContext

class CollectionsFragment : BrowseSupportFragment(), CoroutineScope, PageRowsFragment.SearchResultListener {
    /**
     * Parent of every coroutine this fragment launches; onDestroyView cancels only its children,
     * so the Job stays active and later launches still run.
     */
    private val job = Job()
    /**
     * A launch with no dispatcher argument, such as the one in focusFirstCard, runs on the main
     * thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Read once per fragment instance. A missing key gives 0, and a stored value that is not an
     * integer gives null. A null value turns off every collection-category branch in loadRows and
     * onKeyDown.
     */
    private val cCat by lazy { PreferenceManager.getDefaultSharedPreferences(App.context).getString("collections_cat", "0")?.toIntOrNull() }
    private val inlineCollection by lazy { Prefs.inlineCollection() }
    private val isFullScreen by lazy { Prefs.isFullScreenPrefs() }
    private val isSearchShown by lazy { Prefs.isSearchShown() }
    private val numRows by lazy { Prefs.rowCount }
    /**
     * Computed in the constructor, so the lazy preferences above are read at construction time.
     * Inline on with a category: Section(0), Divider(1), Search(2), first menu row(3), so the
     * value is 3. Otherwise: Search(0), Divider(1), first menu row(2), so the value is 2.
     */
    private val startPosition = if (inlineCollection && cCat != null) 3 else 2
    private var mBGManager: BGManager? = null
    /**
     * Holds startPosition until storeLastPosition runs, so restoring before any store selects the
     * start row.
     */
    private var lastPositionBeforeSettings = startPosition

    fun storeLastPosition() {
        // Falls back to startPosition when the headers fragment is not available.
        lastPositionBeforeSettings = headersSupportFragment?.selectedPosition ?: startPosition
    }

    fun restoreLastPosition() {
        // Scrolls to the saved header with animation (smooth = true).
        setSelectedPosition(lastPositionBeforeSettings, true)
    }

    /**
     * Leanback calls this for the PageRow being selected. The header id passed on is the one
     * loadRows set: a *PageId constant for menu entries, the list index for collections and
     * category entries, or the year number for year rows. Every page also gets this fragment as
     * its search listener.
     */
    private val pageRowFragmentFactory = object : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(page: Any): Fragment? {
            if (page is PageRow && page.headerItem?.id != null) {
                // The null check on the line above makes the !! hold here.
                val collectionId = page.headerItem!!.id
                // Fall back to a new started BGManager if none exists yet
                var bgManager = mBGManager
                if (bgManager == null) {
                    bgManager = BGManager(requireActivity())
                    bgManager.start()
                }
                return PageRowsFragment.newInstance(collectionId, bgManager).apply {
                    setSearchResultListener(this@CollectionsFragment)
                }
            }
            // Any page that is not a PageRow with an id opens the Movies page.
            var bgManager = mBGManager
            if (bgManager == null) {
                bgManager = BGManager(requireActivity())
                bgManager.start()
            }
            return PageRowsFragment.newInstance(MoviesPageId.toLong(), bgManager).apply {
                setSearchResultListener(this@CollectionsFragment)
            }
        }
    }


    /**
     * The query text is not used. PageRowsFragment is only told whether the Search section could
     * be selected, and the event is always reported as handled.
     */
    override fun onSearchResultsFound(query: String): Boolean {
        PageRowsFragment.setFromSearchQuery(goToSearch())
        return true
    }

    /**
     * Returns false when the adapter is not set yet or has no Search row; the selection then stays
     * where it is.
     */
    fun goToSearch(): Boolean {
        // Try to go to Search section directly
        val searchPosition = findSectionPosition("Search")
        if (searchPosition != null) {
            setSelectedPosition(searchPosition, false)
            return true
        }
        return false
    }

    /**
     * Linear scan that returns the first matching index. Only PageRows with an IconHeaderItem are
     * compared, by header id against the section's *PageId. An unknown section name never matches
     * and yields null.
     */
    private fun findSectionPosition(section: String): Int? {
        val adapter = adapter as? ArrayObjectAdapter ?: return null
        for (i in 0 until adapter.size()) {
            val item = adapter.get(i)
            if (item is PageRow) {
                val headerItem = item.headerItem
                if (headerItem is IconHeaderItem) {
                    val matches = when (section) {
                        "MyChoice" -> headerItem.id == MyChoicePageId.toLong()
                        "Movies" -> headerItem.id == MoviesPageId.toLong()
                        "Favorite" -> headerItem.id == FavoritePageId.toLong()
                        "History" -> headerItem.id == HistoryPageId.toLong()
                        "Search" -> headerItem.id == SearchPageId.toLong()
                        else -> false
                    }
                    if (matches) return i
                }
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val act = requireActivity()
        // The first lambda does the blocking fetch and reports failure as a message instead of
        // throwing: an empty string means success. The second lambda builds the screen and starts
        // the loaders, and the third closes the activity.
        WaitFragment.wait(
            R.id.collections_fragment,
            act,
            {
                try {
                    // The results are discarded here; loadRows calls CollectionProvider.get()
                    // again when it builds the rows.
                    CollectionProvider.get()
                    Movies().get()
                    ""
                } catch (e: Exception) {
                    // An exception with no message falls back to the localized generic error text.
                    e.message ?: getString(R.string.error_get_data)
                }
            },
            {
                // One coroutine keeps the order fixed. setupUI sets the header state and presenter
                // before loadRows assigns the adapter, and setupSearch comes last.
                launch(Dispatchers.Main) {
                    setupUI()
                    loadRows()
                    setupSearch()
                }
                // The IO launches are independent and run in parallel. As children of job they
                // stop when the view is destroyed, and the update check is skipped once the
                // activity is finishing.
                launch(Dispatchers.IO) {
                    if (!act.isFinishing) checkForUpdates()
                }
                launch(Dispatchers.IO) {
                    loadSerials()
                }
                launch(Dispatchers.IO) {
                    loadCartoons()
                }
                launch(Dispatchers.IO) {
                    loadCartoonsTv()
                }
                launch(Dispatchers.IO) {
                    loadAnime()
                }
                launch(Dispatchers.IO) {
                    loadLegends()
                }
                // Exactly one of these runs: anime series for the TMDB source, UHD releases for any
                // other.
                if (Prefs.isTMDBSource()) {
                    launch(Dispatchers.IO) {
                        loadAnimeTv()
                    }
                } else {
                    launch(Dispatchers.IO) {
                        loadUhd()
                    }
                }
            },
            {
                activity?.finish()
            }
        )
    }

    override fun onResume() {
        super.onResume()

        // Full-screen mode hides the headers again on every resume.
        if (isFullScreen && isShowingHeaders) {
            startHeadersTransition(false)
        }

        // Deep link: the last path segment becomes the "CName" extra and the rows are rebuilt so
        // loadRows selects it. For example, a path ending in "/update_channel/Drama" selects a row
        // named "Drama".
        if (activity?.intent?.data?.encodedPath?.contains("update_channel") == true) {
            activity?.intent?.data?.encodedPath?.substringAfterLast("/")
                ?.let {
                    activity?.intent?.putExtra("CName", it)
                    launch(Dispatchers.Main) {
                        loadRows()
                    }
                }
        }
    }

    override fun onPause() {
        // Clearing the intent stops the next resume from handling the same deep link again. A
        // later loadRows then returns right after setting the adapter, with no selection step.
        activity?.intent = null
        super.onPause()
    }

    /**
     * Moves the rows dock down by setting its top margin; the rest of the standard Leanback view
     * is left unchanged.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 1. Инфлейтим стандартный View темы
        val superView = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        try {
            // 2. Находим док-контейнер
            val dock = superView.findViewById<FrameLayout>(R.id.browse_container_dock)

            // 3. Автоматически вычисляем разницу в высоте
            val screenH = requireActivity().getScreenHeight() // Высота экрана
            val cardH = resources.getDimensionPixelSize(R.dimen.card_height) // Высота карточки

            // One-row mode places the dock near mid-screen. With screenH = 1080 and bottom padding
            // 48, diff = (540 - 48) / cardH * cardH = 492 and shiftY = 1080 - 492 - 48 = 540. When
            // the screen height is unknown (≤ 0), the card-zoom fraction times cardH is used as
            // diff instead.
            if (numRows == 1) {

                val lp = dock.layoutParams as? ViewGroup.MarginLayoutParams
                // With base and pbase both 1, getFraction returns the resource's plain fraction
                // value.
                val cardZoom: Float = resources.getFraction(R.fraction.browse_card_zoom1, 1, 1)
                val diff = (if (screenH > 0) (screenH / 2 - resources.getDimensionPixelSize(R.dimen.lb_browse_padding_bottom)).toFloat() / cardH else cardZoom) * cardH
                val shiftY = (
                        screenH - diff - resources.getDimensionPixelSize(R.dimen.lb_browse_padding_bottom)
                        ).toInt()// Сдвиг вверх

                // The Leanback rows top-margin dimen is subtracted, so the target offset already
                // counts it.
                lp?.topMargin = shiftY - resources.getDimensionPixelSize(R.dimen.lb_browse_rows_margin_top)
                dock.layoutParams = lp
                return superView
            }
            // With several rows the margin is a fixed dimen, chosen larger or smaller by whether
            // the search orb is shown.
            val marginInPx = if (isSearchShown) resources.getDimensionPixelSize(R.dimen.top_row_margin_search)
                else resources.getDimensionPixelSize(R.dimen.top_row_margin)

            val lp = dock.layoutParams as? ViewGroup.MarginLayoutParams

            lp?.topMargin = marginInPx - resources.getDimensionPixelSize(R.dimen.lb_browse_rows_margin_top)
            dock.layoutParams = lp
        } catch (e: Exception) {
            // Any failure while adjusting the layout is logged, and the view is returned with its
            // layout unchanged.
            Log.e("CollectionsFragment", "Error adjusting layout", e)
        }
        return superView
    }


    override fun onDestroyView() {
        // Stops pending loaders and delayed focus jobs, then the background manager, before the
        // view hierarchy is destroyed.
        job.cancelChildren()
        mBGManager?.stop()
        super.onDestroyView()
    }

    /**
     * Must run on the main thread before loadRows, because it configures the headers state and
     * presenter that the new adapter is shown with.
     */
    internal fun setupUI() {
        val ctx = requireContext()
        setLanguage(ctx)
        setDensity(ctx)
        badgeDrawable = AppCompatResources.getDrawable(ctx, R.drawable.num_brand)
        if (isFullScreen) {
            // Besides the HEADERS_HIDDEN state, the headers view is set to GONE so it takes no
            // space.
            headersState = HEADERS_HIDDEN
            headersSupportFragment?.view?.visibility = View.GONE
        } else {
            headersState = HEADERS_ENABLED
        }

        // Back no longer toggles the headers on its own; onBackPressed does that itself.
        isHeadersTransitionOnBackEnabled = false
        setHeaderPresenterSelector(SetupUiPresenterSelector(ctx, this))
        // The gradient starts at the headers' leading edge and fades to fully transparent; in
        // right-to-left layouts it is mirrored.
        val backgroundDrawable = GradientDrawable(
            if (Utils.isRtL()) GradientDrawable.Orientation.RIGHT_LEFT
            else GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xE6000000.toInt(), 0x8C000000.toInt(), 0x00000000)
        ).apply {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            cornerRadius = 0f
        }
        view?.apply {
            findViewById<RelativeLayout>(R.id.browse_headers_root)?.background = backgroundDrawable
            findViewById<View>(R.id.fade_out_edge)?.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent))
            findViewById<View>(R.id.browse_frame)?.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black_50))
        }
        // Not started when the fragment state is already saved, since starting then could touch
        // state after onSaveInstanceState.
        mBGManager = activity?.let {
            BGManager(it).apply {
                if (!parentFragmentManager.isStateSaved) start()
            }
        }
    }

    /**
     * Suspends only for the card-selection step near the end. It touches views and the adapter, so
     * it must run on Main. Each call rebuilds the whole adapter, and registering the factory again
     * replaces the earlier registration for PageRow.
     */
    suspend fun loadRows() {
        val ctx = requireContext()
        setLanguage(ctx)
        setDensity(ctx)
        mainFragmentRegistry.registerFragment(PageRow::class.java, pageRowFragmentFactory)
        val collections = CollectionProvider.get()
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        // Inline mode puts a section title and a divider at positions 0 and 1, ahead of Search.
        if (inlineCollection) {
            val innerHeaderTitle = getString(R.string.sections)
            rowsAdapter.run {
                add(SectionRow(innerHeaderTitle))
                add(DividerRow())
            }
        }
        val title = getString(R.string.find)
        val header = IconHeaderItem(SearchPageId.toLong(), title, R.drawable.menu_search)
        rowsAdapter.add(PageRow(header))

        // This divider is left out only when inline mode is on and a category is set, which is why
        // startPosition is 3 rather than 4 in that case.
        if (!inlineCollection || cCat == null) rowsAdapter.add(DividerRow())

        // Walks order values 0 to size-1 and takes the first menu with each value. Missing values
        // are skipped, and a menu whose order is ≥ size is never shown. For example, orders 0, 2
        // and 5 among three menus show only the first two.
        val posSettings = Prefs.getMenuOrder()
        for (menuPos in 0 until posSettings.menus.size) {
            val postSetting: Order? = posSettings.menus.find { it.order == menuPos }
            if (postSetting != null) {
                if (postSetting.visible) {
                    // The filter entry appears only while a filter is set; otherwise the MyChoice
                    // slot adds nothing.
                    if (postSetting.name == "MyChoice" && Prefs.isFilterSet()) {
                        val title = getString(R.string.filter)
                        val header = IconHeaderItem(MyChoicePageId.toLong(), title, R.drawable.menu_filter)
                        rowsAdapter.add(PageRow(header))
                    }
                    if (postSetting.name == "Movies") {
                        // The Movies entry always appears; only its icon shows whether a filter is
                        // set.
                        if (Prefs.isFilterSet()) {
                            val title = getString(R.string.releases_movies)
                            val header = IconHeaderItem(MoviesPageId.toLong(), title, R.drawable.menu_movies)
                            rowsAdapter.add(PageRow(header))
                        } else {
                            val title = getString(R.string.releases_movies)
                            val header = IconHeaderItem(MoviesPageId.toLong(), title, R.drawable.menu_movies_nofilter)
                            rowsAdapter.add(PageRow(header))
                        }
                    }
                    if (postSetting.name == "Serials") {
                        val title = getString(R.string.releases_tvs)
                        val header = IconHeaderItem(TVPageId.toLong(), title, R.drawable.menu_serials)
                        rowsAdapter.add(PageRow(header))
                    }
                    if (postSetting.name == "Cartoons") {
                        // The theme name only swaps the icon; the id and title stay the same.
                        if (Prefs.appTheme == "rogach") {
                            val title = getString(R.string.cartoons)
                            val header = IconHeaderItem(CartoonPageId.toLong(), title, R.drawable.menu_pony)
                            rowsAdapter.add(PageRow(header))
                        } else {
                            val title = getString(R.string.cartoons)
                            val header = IconHeaderItem(CartoonPageId.toLong(), title, R.drawable.menu_cartoons)
                            rowsAdapter.add(PageRow(header))
                        }
                    }
                    if (postSetting.name == "CartoonsTV") {
                        val title = getString(R.string.cartoonstv)
                        val header = IconHeaderItem(CartoonTVPageId.toLong(), title, R.drawable.menu_cartoonstv)
                        rowsAdapter.add(PageRow(header))
                    }
                    if (postSetting.name == "Anime") {
                        val title = getString(R.string.anime)
                        val header = IconHeaderItem(AnimePageId.toLong(), title, R.drawable.menu_anime)
                        rowsAdapter.add(PageRow(header))
                    }
                    if (postSetting.name == "Top") {
                        val title = getString(R.string.top_rated)
                        val header = IconHeaderItem(TopPageId.toLong(), title, R.drawable.menu_legends)
                        rowsAdapter.add(PageRow(header))
                    }
                    // One shared slot whose content depends on the source, matching the loader
                    // onCreate starts: anime series for TMDB, UHD releases otherwise.
                    if (postSetting.name == "4K|AnimeTV") {
                        if (Prefs.isTMDBSource()) {
                            val title = getString(R.string.animetv)
                            val header = IconHeaderItem(AnimeTVPageId.toLong(), title, R.drawable.menu_animetv)
                            rowsAdapter.add(PageRow(header))
                        } else {
                            val title = getString(R.string.releases_uhd)
                            val header = IconHeaderItem(UHDPageId.toLong(), title, R.drawable.menu_uhd)
                            rowsAdapter.add(PageRow(header))
                        }
                    }
                    if (postSetting.name == "Favorite") {
                        val title = getString(R.string.favorite)
                        val header = IconHeaderItem(FavoritePageId.toLong(), title, R.drawable.menu_favorite)
                        rowsAdapter.add(PageRow(header))
                    }
                    if (postSetting.name == "History") {
                        val title = getString(R.string.history)
                        val header = IconHeaderItem(HistoryPageId.toLong(), title, R.drawable.menu_history)
                        rowsAdapter.add(PageRow(header))
                    }
                }
            }
        }

        // In inline mode, Settings sits right after the menu and before any collection rows.
        if (inlineCollection) {
            rowsAdapter.add(DividerRow())
            val title = getString(R.string.app_settings)
            val header = IconHeaderItem(SettingsPageId.toLong(), title, R.drawable.menu_settings)
            rowsAdapter.add(PageRow(header))
        }

        // Mutable because the first and last entries are removed further down, before names are
        // matched.
        val collections_cat: MutableList<String> =
            ctx.resources.getStringArray(R.array.entries_collections_cat)
                .toMutableList()

        // One row per category entry with index 1 to size-2, using the index as id; index 1 gets
        // its own icon. An array of 5 entries gives rows for indexes 1, 2 and 3, followed by
        // Settings.
        if (!inlineCollection && cCat != null && Utils.rUI()) {
            rowsAdapter.add(DividerRow())
            collections_cat.forEachIndexed { index, name ->
                val drawableRes = if (index == 1) { R.drawable.ai } else { R.drawable.browse_icon_active }
                if (index in 1..(collections_cat.size - 2)) {
                    val header = IconHeaderItem(index.toLong(), ctx.getString(R.string.collections) + " " + name, drawableRes)
                    rowsAdapter.add(PageRow(header))
                }
            }
            rowsAdapter.add(DividerRow())
            val title = getString(R.string.app_settings)
            val header = IconHeaderItem(SettingsPageId.toLong(), title, R.drawable.menu_settings)
            rowsAdapter.add(PageRow(header))
        } else {
            // Collections are listed under a title made of the collections label and the name at
            // index cCat. An out-of-range cCat, or any other failure, is printed, and the rows
            // added so far are kept.
            if (cCat != null && Utils.rUI()) {
                try {
                    if (collections.isNotEmpty()) {
                        val title = getString(R.string.collections)
                        val header = title + " " + collections_cat[cCat!!]
                        rowsAdapter.add(DividerRow())
                        rowsAdapter.add(SectionRow(header))
                        rowsAdapter.add(DividerRow())
                        collections.forEachIndexed { index, element ->
                            val header = IconHeaderItem(index.toLong(), element.name, R.drawable.browse_icon_active)
                            header.setContentDescription(element.overview)
                            rowsAdapter.add(PageRow(header))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (cCat == null || !Utils.rUI()) {
                rowsAdapter.add(DividerRow())
                val title = getString(R.string.app_settings)
                val header = IconHeaderItem(SettingsPageId.toLong(), title, R.drawable.menu_settings)
                rowsAdapter.add(PageRow(header))
            }
        }
        // Category 0 adds one row per year, from the current year down to 1980 with the year as
        // id. If the current year is Y, that is Y - 1980 + 1 rows.
        if (cCat == 0 && Utils.rUI()) {
            rowsAdapter.add(DividerRow())
            // LocalDateTime needs API 26; older devices read the year from Calendar.
            val year = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime.now().year
            } else {
                Calendar.getInstance().get(Calendar.YEAR)
            }
            for (y in year downTo 1980) {
                val header = IconHeaderItem(y.toLong(), "$y ${ctx.getString(R.string.year)}", R.drawable.menu_movies)
                rowsAdapter.add(PageRow(header))
            }
        }

        // Setting the adapter makes Leanback show the new headers; every selection below indexes
        // into this list.
        adapter = rowsAdapter
        // Without an intent, for example after onPause has cleared it, no row is selected here.
        val actInt = activity?.intent ?: return
        // With no deep link, the start row is chosen and focus is sent to its first card.
        if (!actInt.hasExtra("CName")) {
            setSelectedPosition(startPosition, false)
            focusFirstCard() // Фокус на первую карточку без заголовка
            return
        }

        val cName = actInt.getStringExtra("CName")
        if (cName.isNullOrBlank()) {
            setSelectedPosition(startPosition, false)
            return
        }

        // The collection's row follows the menu rows, so its place is looked up in the adapter.
        val collectionPos =
            if (collections.none { it.name == cName }) -1
            else (0 until adapter.size()).indexOfFirst { (adapter[it] as? PageRow)?.headerItem?.name == cName }
        if (collectionPos >= 0) {
            setSelectedPosition(collectionPos, true)
            return
        }

        // Drops the first and last names, the same ones left out of the 1..size-2 range above, so
        // only category names that can have rows are compared.
        collections_cat.removeAt(0)
        collections_cat.removeAt(collections_cat.size - 1)
        // Only the first 15 adapter positions are checked, with a case-insensitive "contains", so
        // a CName that is part of a longer title still selects that row.
        for (i in 0..<minOf(15, adapter.size())) {
            if (adapter[i] !is PageRow) continue
            val pageRow: PageRow = adapter[i] as PageRow
            if (pageRow.headerItem.name.contains(cName, true)) {
                // For the Search title, the headers are hidden so focus goes into the search page.
                if (cName == ctx.getString(R.string.find)) {
                    setSelectedPosition(i, false)
                    startHeadersTransition(false)
                    return
                }
                // For a category name, a numeric action selects the row and then the card at that
                // index. Action "4" selects card 4, and an empty action counts as digits, so card
                // 0 is selected. A missing or non-numeric action leaves the selection as it was.
                if (collections_cat.any { it.equals(cName, true) }) {
                    if (actInt.action != null && TextUtils.isDigitsOnly(actInt.action)) {
                        // Runs the row selection on Main and suspends until it has finished, so
                        // the card task below acts on the newly selected row.
                        val std = coroutineScope {
                            async(Dispatchers.Main) {
                                setSelectedPosition(i, true)
                            }
                        }
                        std.await()
                        // The card task is skipped when headers are disabled.
                        if (headersState != HEADERS_DISABLED)
                            rowsSupportFragment?.setSelectedPosition(
                                rowsSupportFragment?.selectedPosition ?: 0,
                                false,
                                ListRowPresenter.SelectItemViewHolderTask(
                                    actInt.action?.toIntOrNull() ?: 0
                                )
                            )
                    }
                    return
                }
                setSelectedPosition(i, true)
                return
            }
        }

        // No match: a toast names the missing entry, and selection falls back to the start row.
        App.toast(cName + " not found")
        setSelectedPosition(startPosition, false)
    }


    internal fun setupSearch() {
        if (isSearchShown) {
            // The cast holds because the factory only ever returns a PageRowsFragment for a page.
            setOnSearchClickedListener {
                rowsSupportFragment?.let { PageRowsFragment.showSearchDialog(it as PageRowsFragment) }
            }
        }
    }

    /**
     * Returns true only when the key is fully handled. Most branches change the header selection
     * and still return false, so the default focus handling runs as well.
     */
    fun onKeyDown(keyCode: Int): Boolean {
        val logo: ImageView? = requireView().findViewById(R.id.logo)
        val micOrb: SearchOrbView? = requireView().findViewById(R.id.search_orb_view)

        // True when the title area (the logo or the search orb) has focus rather than a card.
        val isHeaderFocus =
            (logo != null && logo.isFocused) || (micOrb != null && micOrb.isFocused)
        // Index 2 with inline mode and a category, otherwise 0; in both layouts that index is the
        // Search row.
        val isFirstRow =
            headersSupportFragment?.selectedPosition == (if (inlineCollection && cCat != null) 2 else 0)
        var i: Int
        when (keyCode) {
            // Moves to the next header when focus is on a bottom card: every card in one-row mode,
            // odd indexes with 2 rows, indexes 2, 5, 8 and so on with 3 rows, or the last card.
            // For example, 3 rows with card 5 gives (5 + 1) % 3 == 0, so the next header is
            // selected.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (isShowingHeaders) return false
                val selRow = rowsSupportFragment?.selectedPosition ?: 0
                val vh = rowsSupportFragment?.getRowViewHolder(selRow) as? ListRowPresenter.ViewHolder
                val selCard = vh?.selectedPosition ?: -1
                val modeOneRow = numRows == 1
                val modeTwoRowsFocusOnRight = (selCard % 2 == 1) && numRows == 2
                val modeThreeRowsFocusOnRightLine = ((selCard + 1) % 3 == 0) && numRows == 3
                val lastCard = vh?.bridgeAdapter?.itemCount ?: 0
                val selHeader = headersSupportFragment?.selectedPosition ?: 0
                if (!isFirstRow && !isHeaderFocus && (modeOneRow || modeTwoRowsFocusOnRight || modeThreeRowsFocusOnRightLine || selCard == lastCard - 1))
                    // A missing adapter gives a size of -1, which makes this test false.
                    if (selHeader + 1 < (headersSupportFragment?.adapter?.size() ?: -1)) {
                        i = selHeader + 1
                        when (headersSupportFragment?.adapter?.get(i)) {
                            is PageRow -> {
                                setSelectedPosition(selHeader + 1, false)
                            }

                            is SectionRow -> {
                                // A section title or divider is skipped only when a page row
                                // follows it, so the selection lands on a page.
                                if (selHeader + 2 < (headersSupportFragment?.adapter?.size() ?: -1) &&
                                    headersSupportFragment?.adapter?.get(i + 1) is PageRow
                                ) {
                                    setSelectedPosition(selHeader + 2, false)
                                }
                            }

                            is DividerRow -> {
                                if (selHeader + 2 < (headersSupportFragment?.adapter?.size() ?: -1) &&
                                    headersSupportFragment?.adapter?.get(i + 1) is PageRow
                                ) {
                                    setSelectedPosition(selHeader + 2, false)
                                }
                            }
                        }
                        return false
                    }
            }

            // Acts only when the title area has focus and the header is not the first one. After
            // moving up, the first card of the new page receives focus.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (isShowingHeaders) return false
                val selHeader = headersSupportFragment?.selectedPosition ?: 0
                if (isHeaderFocus && selHeader > 0) i = selHeader - 1
                else return false
                when (headersSupportFragment?.adapter?.get(i)) {
                    is PageRow -> {
                        setSelectedPosition(selHeader - 1, false)
                        focusFirstCard()
                    }

                    is SectionRow -> {
                        // A skip over a section title or divider needs the target index to be
                        // above 0. From header 3, with a divider at 2 and a page at 1, header 1 is
                        // selected.
                        if (selHeader - 2 > 0 &&
                            headersSupportFragment?.adapter?.get(i - 1) is PageRow
                        ) {
                            setSelectedPosition(selHeader - 2, false)
                            focusFirstCard()
                        }
                    }

                    is DividerRow -> {
                        if (selHeader - 2 > 0 &&
                            headersSupportFragment?.adapter?.get(i - 1) is PageRow
                        ) {
                            setSelectedPosition(selHeader - 2, false)
                            focusFirstCard()
                        }
                    }
                }
            }

            // Both keys open the search dialog and are consumed.
            KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_PROG_RED -> {
                rowsSupportFragment?.let { PageRowsFragment.showSearchDialog(it as PageRowsFragment) }
                return true
            }

            KeyEvent.KEYCODE_PROG_GREEN -> {
                // The green key prefers the filter page and falls back to Movies when no filter
                // row exists.
                val targetPosition = findSectionPosition("MyChoice")
                if (targetPosition != null) {
                    setSelectedPosition(targetPosition, false)
                    return true
                }

                // Fallback: go to Movies if MyChoice not found
                val moviesPosition = findSectionPosition("Movies")
                if (moviesPosition != null) {
                    setSelectedPosition(moviesPosition, false)
                    return true
                }
                return false
            }

            KeyEvent.KEYCODE_PROG_YELLOW -> {
                val targetPosition = findSectionPosition("Favorite")
                if (targetPosition != null) {
                    setSelectedPosition(targetPosition, false)
                    return true
                }
                return false
            }

            KeyEvent.KEYCODE_PROG_BLUE -> {
                val targetPosition = findSectionPosition("History")
                if (targetPosition != null) {
                    setSelectedPosition(targetPosition, false)
                    return true
                }
                return false
            }

            else -> return false
        }
        return false
    }

    /**
     * Waits 500 ms so the new page's rows can be bound. Focus is requested only when nothing
     * inside the first card already holds it; with no row 0 or no card 0, nothing happens.
     */
    private fun focusFirstCard() {
        if (!isShowingHeaders) { // Только если слева не активны заголовки
            launch(Dispatchers.Main) {
                delay(500)
                val vh = rowsSupportFragment?.getRowViewHolder(0) as? ListRowPresenter.ViewHolder
                vh?.getItemViewHolder(0)?.view?.let { view ->
                    if (view.findFocus() == null) {
                        view.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Moves focus to whatever lies above the first card, then asks focusFirstCard to refocus the
     * card after a further delay.
     */
    private fun fixFirstCardFocus() {
        if (!isShowingHeaders) { // Только если слева не активны заголовки
            launch(Dispatchers.Main) {
                delay(500)
                val vh = rowsSupportFragment?.getRowViewHolder(0) as? ListRowPresenter.ViewHolder
                vh?.getItemViewHolder(0)?.view?.let { view -> view.focusSearch(View.FOCUS_UP)?.requestFocus()
                    focusFirstCard()
                }
            }
        }
    }

    /**
     * Back on the first card, or with no card selected, toggles the headers and returns false.
     * Otherwise the row scrolls back to card 0 and the press is consumed. From card 7, the first
     * Back goes to card 0, and the second toggles the headers.
     */
    fun onBackPressed(): Boolean {
        val selRow = rowsSupportFragment?.selectedPosition ?: 0
        val vh = rowsSupportFragment?.getRowViewHolder(selRow) as? ListRowPresenter.ViewHolder
        val selCard = vh?.selectedPosition ?: 0

        if (selCard == 0 || selCard == -1) {
            startHeadersTransition(!isShowingHeaders)
            return false
        } else {
            rowsSupportFragment?.setSelectedPosition(selRow, false, ListRowPresenter.SelectItemViewHolderTask(0))
        }
        return true
    }

    /**
     * Consumes the release of the Search key, since onKeyDown already handled its press.
     */
    fun onKeyUp(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_SEARCH -> true
        else -> false
    }

}
