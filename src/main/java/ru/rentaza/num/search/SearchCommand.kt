/*
 * Turns a search query into either an app command or a collection lookup and returns a cursor for
 * the search provider. exec tests the lowercased query against localized phrases in a fixed order,
 * and the first phrase it contains decides the result. Commands with side effects (changing
 * preferences, scheduling an update, opening screens) return an empty cursor with the provider's
 * projection. Listing commands resolve stored release ids into entities and pass them to
 * SearchDatabase.getMatrix. Queries matching no phrase fall through to a collection name search,
 * and null is returned when that also fails.
 */
package ru.rentaza.num.search

import android.database.Cursor
import android.database.MatrixCursor
import android.os.Build
import androidx.preference.PreferenceManager
import java.util.Locale
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.app.SEARCH_RESULTS_MAX
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.getEntity
import ru.rentaza.num.content.colletions.CollectionProvider
import ru.rentaza.num.content.releases.ReleaseProvider
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.utils.Utils

object SearchCommand {
    /**
     * Matching uses contains, so a query holding several phrases is handled by whichever is
     * checked first. Only the query is lowercased with the default locale, so a resource phrase
     * containing capital letters can never match. The result is an empty cursor when a command
     * ran, a filled matrix for a listing, or null when nothing matched.
     */
    fun exec(query: String): Cursor? {

        // Recommendation type commands are only handled below API 26
        if (Build.VERSION.SDK_INT < 26) {
            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_movies))) {
                setRecommendationsType("0")
                // A non-null empty cursor with zero initial capacity tells the caller the query
                // was handled, unlike the null returned at the end when nothing matched.
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }

            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_serials))) {
                setRecommendationsType("1")
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }

            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_cartoons))) {
                setRecommendationsType("2")
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }

            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_cartoonstv))) {
                setRecommendationsType("3")
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }

            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_top))) {
                setRecommendationsType("4")
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }

            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_uhd))) {
                setRecommendationsType("5")
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }

            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_filter))) {
                // The filter phrase and the my-choice phrase below both store the same type "-1".
                setRecommendationsType("-1")
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }

            if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.set_my_choice))) {
                setRecommendationsType("-1")
                return MatrixCursor(SearchProvider.getQueryProjection(), 0)
            }
        }

        // This check and all later ones run on every API level; on API 26 and above the
        // recommendation phrases above are not recognised and reach the collection search instead.
        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.update_all))) {
            Scheduler.scheduleUpdate(false)
            App.toast(App.getContext().getString(R.string.update_pref_done), true)
            return MatrixCursor(SearchProvider.getQueryProjection(), 0)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_all_movies))) {
            // A missing release list becomes an empty list, giving an empty matrix. The cap is
            // applied before mapNotNull, so ids whose entity lookup returns null shrink the
            // result: with a cap of 10 and 2 unresolved ids, only 8 rows come back.
            val movies = ReleaseProvider.get("movies", true)?.items ?: listOf()
            val mList = movies.take(SEARCH_RESULTS_MAX).mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_all_serials))) {
            val movies = ReleaseProvider.get("serials", true)?.items ?: listOf()
            val mList = movies.take(SEARCH_RESULTS_MAX).mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_all_cartoons))) {
            val movies = ReleaseProvider.get("cartoons", true)?.items ?: listOf()
            val mList = movies.take(SEARCH_RESULTS_MAX).mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_all_cartoonstv))) {
            val movies = ReleaseProvider.get("cartoonstv", true)?.items ?: listOf()
            val mList = movies.take(SEARCH_RESULTS_MAX).mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        // Either of two phrases selects the same "legends" list.
        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_all_top)) ||
            query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_all_best))
        ) {
            val movies = ReleaseProvider.get("legends", true)?.items ?: listOf()
            val mList = movies.take(SEARCH_RESULTS_MAX).mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_all_uhd))) {
            val movies = ReleaseProvider.get("uhd", true)?.items ?: listOf()
            val mList = movies.take(SEARCH_RESULTS_MAX).mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        // Either of two phrases selects the same "filter" list.
        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_filter)) ||
            query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_my_list))
        ) {
            val movies = ReleaseProvider.get("filter", true)?.items ?: listOf()
            val mList = movies.take(SEARCH_RESULTS_MAX).mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.show_history))) {
            // Unlike the other lists, history is fetched with false and is not capped at
            // SEARCH_RESULTS_MAX, so every resolvable entry is returned.
            val movies = ReleaseProvider.get("history", false)?.items ?: listOf()
            val mList = movies.mapNotNull { tmdbId: TmdbId ->
                tmdbId.getEntity()
            }
            return SearchDatabase.getMatrix(mList)
        }

        // Disable is tested before enable, so a query containing both phrases turns the backdrop
        // off.
        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.disable_backdrop))) {
            enableBackdrop(false)
            return MatrixCursor(SearchProvider.getQueryProjection(), 0)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.enable_backdrop))) {
            enableBackdrop(true)
            return MatrixCursor(SearchProvider.getQueryProjection(), 0)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.open_settings))) {
            Utils.startSettings()
            return MatrixCursor(SearchProvider.getQueryProjection(), 0)
        }

        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.what_about_num))) {
            Utils.showAppInfo()
            return MatrixCursor(SearchProvider.getQueryProjection(), 0)
        }
        if (query.lowercase(Locale.getDefault()).contains(App.getContext().getString(R.string.num_suxx))) {
            Utils.uninstallSelf()
            return MatrixCursor(SearchProvider.getQueryProjection(), 0)
        }

        // Both names go through cleanName so they are compared in the same form. find returns the
        // first matching collection only, and if cleaning leaves the query empty, contains("") is
        // true and the first collection always matches.
        val coll = CollectionProvider.get().find { collection ->
            cleanName(collection.name).contains(cleanName(query))
        }

        coll?.let {
            // Parts are capped first, then each is fetched by a path of media type and id joined
            // with a slash; parts for which TMDB.video returns null are dropped.
            val movies = it.parts.take(SEARCH_RESULTS_MAX).mapNotNull { part ->
                TMDB.video("${part.media_type}/${part.id}")
            }
            return SearchDatabase.getMatrix(movies)
        }

        return null
    }

    /**
     * Stores the type under "recommendations_type". apply commits to the in-memory preferences at
     * once and writes to disk in the background, so the update scheduled next reads the new value.
     */
    private fun setRecommendationsType(type: String) {
        val sh = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
        sh.putString("recommendations_type", type).apply()
        Scheduler.scheduleUpdate(false)
    }

    /**
     * Same pattern as setRecommendationsType: store the flag under "enable_backdrop", then
     * schedule an update so the change takes effect.
     */
    private fun enableBackdrop(enable: Boolean) {
        val sh = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
        sh.putBoolean("enable_backdrop", enable).apply()
        Scheduler.scheduleUpdate(false)
    }

    /**
     * Trims only after Utils.clearSym has run, so whitespace left at the ends once symbols are
     * cleared is also removed.
     */
    fun cleanName(name: String): String = Utils.clearSym(name).trim()
}
