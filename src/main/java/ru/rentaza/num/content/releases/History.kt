/*
 * Keeps a most-recent-first list of TMDB ids as JSON in the app's files directory and serves it as
 * a release list. getHistory reads and parses the file and caps what it returns at 1000 ids. add
 * reads that list, moves or inserts the given entity at the front, trims it, and rewrites the
 * whole file. After a successful write, add starts a refresh of the history channel in the
 * background, but only on Android TV running Android O or later.
 */
package ru.rentaza.num.content.releases

import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rentaza.num.app.App
import ru.rentaza.num.channels.ReleasesChannels
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.toTmdbID
import ru.rentaza.num.utils.Utils

class History : ReleaseProviderI() {
    override fun get(details: Boolean): ReleaseID {
        return ReleaseID("", "", getHistory())
    }

    companion object {
        private const val MAX_HISTORY = 1000
        private const val HISTORY_FILE_NAME = "history.list"

        /**
         * Returns an empty list when the file is missing, empty or unreadable, so callers never
         * see null.
         */
        fun getHistory(): List<TmdbId> {
            try {
                val file = File(App.context.filesDir, HISTORY_FILE_NAME)
                if (!file.exists()) return emptyList()

                return file.inputStream().use { stream ->
                    val content = stream.bufferedReader(Charset.defaultCharset()).readText()
                    val json = Utils.getJson<HistorySave>(content, HistorySave::class.java)
                    // Caps the result at MAX_HISTORY; for example, a stored list of 1200 ids
                    // returns its first 1000. A null list in the JSON gives an empty list.
                    json?.list?.subList(0, minOf(MAX_HISTORY, json.list?.size ?: 0))
                        ?: emptyList()
                }
            } catch (e: Exception) {
                // Parse errors land here too, so a corrupt file makes add start over with only the
                // new entry.
                Log.e("History", "Error reading history file", e)
                return emptyList()
            }
        }

        fun add(ent: Entity): Boolean {
            try {
                val all = getHistory().toMutableList()
                // Dropping any entry with the same id moves it to the front rather than
                // duplicating it: adding B to [A, B, C] gives [B, A, C].
                val filtered = all.filter { it.id != ent.id }.toMutableList()
                filtered.add(0, ent.toTmdbID())
                val json = Gson().toJson(HistorySave(filtered.subList(0, minOf(MAX_HISTORY, filtered.size))))
                
                // FileOutputStream without append truncates the file, so the full trimmed list
                // replaces the old contents.
                FileOutputStream(File(App.context.filesDir, HISTORY_FILE_NAME)).use { stream ->
                    stream.write(json.toByteArray())
                }
                updateHistoryChannelIfNeeded()
                return true
            } catch (e: Exception) {
                Log.e("History", "Error adding entity to history", e)
                return false
            }
        }

        private fun updateHistoryChannelIfNeeded() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Utils.isAndroidTV()) {
                // Fire-and-forget: add returns true before the channel update finishes, and
                // failures there are only logged.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        ReleasesChannels.updateHistoryChannel()
                    } catch (e: Exception) {
                        Log.e("History", "Error updating history channel", e)
                    }
                }
            }
        }
    }
}
