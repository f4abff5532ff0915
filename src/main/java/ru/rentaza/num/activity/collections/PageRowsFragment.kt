package ru.rentaza.num.activity.collections

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.gotev.speech.Speech
import net.gotev.speech.ui.SpeechProgressView
import ru.rentaza.num.R
import ru.rentaza.num.activity.collections.presenters.CollectionCardPresenter
import ru.rentaza.num.activity.collections.presenters.EntityCollection
import ru.rentaza.num.activity.collections.presenters.EntityCollectionPresenter
import ru.rentaza.num.activity.collections.presenters.GridListRowPresenter
import ru.rentaza.num.activity.collections.search.getSearchHistoryAdapter
import ru.rentaza.num.activity.details.DetailsActivity
import ru.rentaza.num.activity.utils.BGManager
import ru.rentaza.num.activity.utils.showFullScreenDialog
import ru.rentaza.num.activity.views.NumAutoCompleteTV
import ru.rentaza.num.app.App
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.colletions.CollectionProvider
import ru.rentaza.num.content.colletions.model_collections.Collection
import ru.rentaza.num.content.releases.Movies
import ru.rentaza.num.content.releases.ReleaseProvider
import ru.rentaza.num.search.SearchAI
import ru.rentaza.num.search.SearchLocal
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.lite
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

/**
 * Built-in page ids are negative and distinct; AICollPageId is the only positive one.
 */
const val MoviesPageId = -1
const val UHDPageId = -2
const val TVPageId = -3
const val CartoonPageId = -4
const val CartoonTVPageId = -5
const val TopPageId = -6
const val MyChoicePageId = -7
const val HistoryPageId = -8
const val FavoritePageId = -9
const val SearchPageId = -10
const val SettingsPageId = -11
const val AnimePageId = -12
const val AnimeTVPageId = -13
const val AICollPageId = 1

/**
 * The page of one home-screen row (its header id is [pageId]): the cards of a release list, of a
 * year, of a collection, the collections of a source, the search results or the AI's choice. A
 * card opens the title's details, a collection card its titles.
 */
class PageRowsFragment : RowsSupportFragment() {

    /** Told when a search has results, so the home screen can show the Search row. */
    interface SearchResultListener {
        fun onSearchResultsFound(query: String): Boolean
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val rowsAdapter = ArrayObjectAdapter(GridListRowPresenter())
    private var searchResultListener: SearchResultListener? = null
    private var bgManager: BGManager? = null

    private val pageId: Long by lazy { arguments?.getLong(ARG_PAGE_ID) ?: MoviesPageId.toLong() }
    private val inlineCollection by lazy { Prefs.inlineCollection() }

    fun setSearchResultListener(listener: SearchResultListener) {
        searchResultListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = rowsAdapter
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ -> onCardClicked(item) }
        onItemViewSelectedListener = OnItemViewSelectedListener { _, item, _, _ ->
            val backdrop = (item as? Entity)?.backdrop_path ?: (item as? Collection)?.backdrop_path
            if (!backdrop.isNullOrEmpty() && !Prefs.isNoBgPrefs) bgManager?.setBackgroundUri(backdrop)
        }
        load()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun load() {
        when {
            pageId == SettingsPageId.toLong() -> {
                (activity as? CollectionsActivity)?.returningFromSettings = true
                Utils.startSettings()
            }
            pageId == SearchPageId.toLong() -> {
                // Reached for a query's results, the page shows them; else it asks for a query.
                showSearch()
                if (!fromSearchQuery) showSearchDialog(this)
                fromSearchQuery = false
            }
            pageId < 0 -> loadReleases(releaseName(pageId) ?: return)
            inlineCollection -> loadCollectionParts(pageId.toInt())
            pageId == AICollPageId.toLong() -> {
                showAiRow(lastAiQuery, lastAiResults)
                if (lastAiQuery == null) showSearchDialog(this)
            }
            pageId >= FIRST_YEAR -> loadItems(getString(R.string.releases_movies) + " " + pageId) {
                Movies().get(pageId.toInt())?.items
            }
            else -> loadCollections()
        }
    }

    /** A release list of the server (or TMDB): movies, serials, cartoons, ..., history, favourites. */
    private fun loadReleases(name: String) = loadItems(rowTitle(pageId)) {
        ReleaseProvider.get(name, true)?.items
    }

    private fun loadItems(title: String, items: suspend () -> List<Any>?) {
        scope.launch {
            val list = withContext(Dispatchers.IO) { runCatching { items() }.getOrNull() }
            if (list == null) {
                App.toast(R.string.error_get_data, true)
                return@launch
            }
            showCards(title, list)
        }
    }

    private fun showCards(title: String, items: List<Any>) {
        val cards = ArrayObjectAdapter(EntityCollectionPresenter(activity))
        cards.addAll(0, items)
        rowsAdapter.clear()
        rowsAdapter.add(GridListRow(HeaderItem(pageId, title), cards, Prefs.rowCount))
    }

    /** The collections of the source this category row stands for. */
    private fun loadCollections() {
        scope.launch {
            val collections = withContext(Dispatchers.IO) { CollectionProvider.get(pageId.toString()) }
            showCollections(collections)
        }
    }

    private fun showCollections(collections: List<Collection>) {
        val cards = ArrayObjectAdapter(CollectionCardPresenter(activity))
        cards.addAll(0, collections)
        rowsAdapter.clear()
        rowsAdapter.add(GridListRow(HeaderItem(pageId, getString(R.string.collections)), cards, Prefs.rowCount))
    }

    /** The titles of the collection at [index] of the current source (inline collections). */
    private fun loadCollectionParts(index: Int) {
        scope.launch {
            val collection = withContext(Dispatchers.IO) { CollectionProvider.get().getOrNull(index) } ?: return@launch
            showCards(collection.name, collection.parts.map { TmdbId(it.id, it.media_type) })
        }
    }

    private fun showCollectionParts(collection: Collection) {
        showCards(collection.name, listOf<Any>(EntityCollection) + collection.parts.map { TmdbId(it.id, it.media_type) })
    }

    private fun onCardClicked(item: Any?) {
        when (item) {
            is Entity -> openDetails(Intent().putExtra("EntityJS", Gson().toJson(item.lite())), item.id, item.media_type)
            is TmdbId -> openDetails(Intent().putExtra("TmdbIDJS", Gson().toJson(item)), item.id, item.media_type)
            is Collection -> showCollectionParts(item)
            is EntityCollection -> loadCollections()
        }
    }

    private fun openDetails(intent: Intent, id: Int?, mediaType: String?) {
        val ctx = activity ?: return
        intent.setClass(ctx, DetailsActivity::class.java)
            .putExtra("id", id ?: -1)
            .putExtra("media_type", mediaType)
        releaseName(pageId)?.let { intent.putExtra("Provider", it) }
        startActivity(intent)
    }

    /** The results of the last query under it, or an empty row before the first one. */
    private fun showSearch() {
        val query = lastQuery
        showCards(if (query != null) getString(R.string.find) + ": " + query else getString(R.string.find), lastResults)
    }

    private fun showAiRow(query: String?, results: List<Entity>) {
        showCards(getString(R.string.collections) + (query?.let { ": $it" } ?: ""), results)
    }

    /** Runs the query typed or spoken in the search dialog: on the AI page through the AI, else TMDB. */
    private fun search(query: String) {
        val ctx = context ?: App.context
        with(Prefs) { ctx.addSearchHistory(query) }
        searchAdapter?.let { adapter ->
            adapter.remove(query)
            adapter.insert(query, 0)
        }
        val ai = pageId == AICollPageId.toLong() && !inlineCollection
        scope.launch {
            val results = withContext(Dispatchers.IO) {
                runCatching { if (ai) SearchAI.search(query) else SearchLocal.search(query) }
            }
            val list = results.getOrElse {
                App.toast(it.message ?: getString(R.string.error_get_data), true)
                return@launch
            }
            if (ai) {
                lastAiQuery = query
                lastAiResults = list
                showAiRow(query, list)
                return@launch
            }
            lastQuery = query
            lastResults = list
            // Another page asks the home screen to move to the Search row, which then shows them.
            if (pageId == SearchPageId.toLong() || searchResultListener?.onSearchResultsFound(query) != true)
                showSearch()
        }
    }

    companion object {
        private const val ARG_PAGE_ID = "page_id"
        private const val FIRST_YEAR = 1980L

        private var fromSearchQuery = false
        private var lastQuery: String? = null
        private var lastResults: List<Entity> = emptyList()
        private var lastAiQuery: String? = null
        private var lastAiResults: List<Entity> = emptyList()
        private var searchAdapter: ArrayAdapter<String>? = null

        fun newInstance(collectionId: Long, bgManager: BGManager): PageRowsFragment =
            PageRowsFragment().apply {
                arguments = Bundle().apply { putLong(ARG_PAGE_ID, collectionId) }
                this.bgManager = bgManager
            }

        /** Whether the home screen moved to the Search row for the last query. */
        fun setFromSearchQuery(value: Boolean) {
            fromSearchQuery = value
        }

        /** The search history that the open search field offers. */
        fun getSearchAdapter(): ArrayAdapter<String> =
            searchAdapter ?: getSearchHistoryAdapter(App.context).also { searchAdapter = it }

        /** The name of the release list behind a menu row, or null for other rows. */
        fun releaseName(pageId: Long): String? = when (pageId.toInt()) {
            MoviesPageId -> ReleaseProvider.MOVIES
            UHDPageId -> ReleaseProvider.UHD
            TVPageId -> ReleaseProvider.SERIALS
            CartoonPageId -> ReleaseProvider.CARTOONS
            CartoonTVPageId -> ReleaseProvider.CARTOONSTV
            TopPageId -> ReleaseProvider.LEGENDS
            MyChoicePageId -> ReleaseProvider.FILTER
            HistoryPageId -> ReleaseProvider.HISTORY
            FavoritePageId -> ReleaseProvider.FAVORITE
            AnimePageId -> ReleaseProvider.ANIME
            AnimeTVPageId -> ReleaseProvider.ANIMETV
            else -> null
        }

        private fun rowTitle(pageId: Long): String = App.context.getString(
            when (pageId.toInt()) {
                UHDPageId -> R.string.releases_uhd
                TVPageId -> R.string.releases_tvs
                CartoonPageId -> R.string.cartoons
                CartoonTVPageId -> R.string.cartoonstv
                TopPageId -> R.string.top_rated
                MyChoicePageId -> R.string.filter
                HistoryPageId -> R.string.history
                FavoritePageId -> R.string.favorite
                AnimePageId -> R.string.anime
                AnimeTVPageId -> R.string.animetv
                else -> R.string.releases_movies
            }
        )

        /**
         * The search dialog: a field with the search history as suggestions and, where the screen
         * can listen, a voice button. The query goes to the page [f] (AI page or the others).
         */
        fun showSearchDialog(f: PageRowsFragment) {
            val ctx = f.activity ?: return
            // Read anew, so the suggestions follow the history as the settings left it.
            searchAdapter = getSearchHistoryAdapter(ctx)
            val field = NumAutoCompleteTV(ctx).apply {
                setAdapter(getSearchAdapter())
                threshold = 1
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                setSingleLine()
            }
            val progress = SpeechProgressView(ctx)
            val layout = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                val pad = (24 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, 0)
                addView(field)
                addView(progress)
            }
            val dialog = AlertDialog.Builder(ctx)
                .setTitle(R.string.find)
                .setView(layout)
                .setPositiveButton(R.string.search) { d, _ -> submit(f, field.text.toString(), d) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            // A cancelled or closed dialog takes no late voice result.
            dialog.setOnDismissListener { Speech.getInstance()?.stopListening() }
            field.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) submit(f, field.text.toString(), dialog)
                actionId == EditorInfo.IME_ACTION_SEARCH
            }
            field.setOnItemClickListener { _, _, position, _ ->
                submit(f, getSearchAdapter().getItem(position) ?: return@setOnItemClickListener, dialog)
            }
            dialog.showFullScreenDialog()
            (ctx as? CollectionsActivity)?.let { activity ->
                progress.visibility = View.VISIBLE
                activity.startSpeech(ctx.getString(R.string.find), progress) { text, end, success ->
                    activity.runOnUiThread {
                        field.setText(text)
                        field.setSelection(text.length)
                        if (end && success && text.isNotBlank()) submit(f, text, dialog)
                    }
                }
            }
        }

        private fun submit(f: PageRowsFragment, text: String, dialog: android.content.DialogInterface) {
            val query = text.trim()
            if (query.isEmpty()) {
                App.toast(R.string.search_is_empty, true)
                return
            }
            dialog.dismiss()
            f.search(query)
        }
    }
}
