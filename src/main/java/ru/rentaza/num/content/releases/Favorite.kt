/*
 * Stores the user's favorite titles as a JSON list in the app's private files directory, newest
 * first. Companion functions read, add and remove entries, and each change rewrites the whole
 * file. On Android TV from API 26 up, each successful change also refreshes the favorite channel
 * in the background. Instance methods expose the list as a ReleaseID and mirror changes into
 * WatchNext when Prefs enables it.
 */
package ru.rentaza.num.content.releases

import android.os.Build
import android.util.Log

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.rentaza.num.app.App
import ru.rentaza.num.channels.ReleasesChannels
import ru.rentaza.num.channels.WatchNext
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.toTmdbID
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class Favorite : ReleaseProviderI() {

    companion object {
        private const val FAVORITE_FILE_NAME = "favorite.list"

        /**
         * A missing file, unparsable JSON or a null list all yield an empty list, so callers never
         * see null or an exception.
         */
        fun getFavorites(): List<TmdbId> {
            return try {
                val file = File(App.context.filesDir, FAVORITE_FILE_NAME)
                if (!file.exists()) return listOf()
                Utils.getJson(file.readText(), FavoriteSave::class.java)?.list ?: listOf()
            } catch (e: Exception) {
                Log.e("Favorite", "Error reading favorite list", e)
                listOf()
            }
        }

        fun addEntity(ent: Entity): Boolean {
            return try {
                // Dropping the same title first keeps it unique and moves a re-added item to the
                // front.
                val favorites = getFavorites().filterNot { it.isOf(ent) }.toMutableList()
                favorites.add(0, ent.toTmdbID())
                // The whole list is written back, replacing the previous file contents.
                val success = saveFavoriteList(favorites)
                if (success) {
                    // The channel is refreshed only after the file is saved, so it reads the new
                    // list.
                    updateFavoriteChannelIfNeeded()
                }
                success
            } catch (e: Exception) {
                Log.e("Favorite", "Error adding to favorite list", e)
                false
            }
        }

        fun remEntity(ent: Entity): Boolean {
            return try {
                // Removing a title that is not stored still rewrites the file and reports true.
                val favorites = getFavorites().filterNot { it.isOf(ent) }.toMutableList()
                val success = saveFavoriteList(favorites)
                if (success) {
                    updateFavoriteChannelIfNeeded()
                }
                success
            } catch (e: Exception) {
                Log.e("Favorite", "Error removing from favorite list", e)
                false
            }
        }

        /** The same title: id and type, as a movie and a series may share an id. */
        private fun TmdbId.isOf(ent: Entity) = id == ent.id && media_type == ent.media_type.orEmpty()

        private fun saveFavoriteList(list: List<TmdbId>): Boolean {
            return try {
                // Wrapping the list in FavoriteSave gives the same JSON shape that getFavorites
                // parses back.
                val json = Gson().toJson(FavoriteSave(list))
                val file = File(App.context.filesDir, FAVORITE_FILE_NAME)
                file.writeText(json)
                true
            } catch (e: Exception) {
                Log.e("Favorite", "Error saving favorite list", e)
                false
            }
        }
        
        private fun updateFavoriteChannelIfNeeded() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Utils.isAndroidTV()) {
                // The coroutine is launched and not awaited, so add and remove return before the
                // channel updates, and its errors are only logged.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        ReleasesChannels.updateFavoriteChannel()
                    } catch (e: Exception) {
                        Log.e("Favorite", "Error updating favorite channel", e)
                    }
                }
            }
        }
    }

    override fun get(details: Boolean): ReleaseID {
        // The file is re-read on every call, so items always reflect the latest save.
        return ReleaseID("", "", getFavorites())
    }

    fun isInFavorite(ent: Entity): Boolean {
        // Matching uses isOf, so both id and media type must be equal.
        return get(false).items?.find { it.isOf(ent) } != null
    }

    fun add(ent: Entity) {
        addEntity(ent)
        // WatchNext is updated only when Prefs enables it.
        if (Prefs.useWatchNext()) {
            WatchNext.add(ent)
        }
    }

    fun rem(ent: Entity) {
        remEntity(ent)
        if (Prefs.useWatchNext()) {
            WatchNext.rem(ent)
        }
    }
}
