/*
 * Keeps a most-recent-first list of entities as JSON in history.list under the app's files
 * directory, capped at 200 entries. add reads the current list through get, puts the entity at the
 * front, rewrites the file and, on Android O and later, refreshes the history channel on a
 * background thread. Read or write failures are printed, so get returns an empty list and add
 * leaves the file as it was.
 */
package ru.rentaza.num.channels.releases

import android.os.Build
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlin.concurrent.thread

import ru.rentaza.num.app.App
import ru.rentaza.num.channels.ReleasesChannels
import ru.rentaza.num.tmdb.model.entity.Entity

class History : ReleaseProviderI() {
    override fun get(): List<Entity> {
        return History.get()
    }

    companion object {
        private const val max_history = 200

        fun get(): List<Entity> {
            try {
                val fh = File(App.context.filesDir, "history.list")
                if (!fh.exists())
                    return emptyList()
                val fis = FileInputStream(fh)
                val str = fis.bufferedReader(Charset.defaultCharset()).use { it.readText() }
                fis.close()
                val hs = Gson().fromJson<HistorySave>(str, HistorySave::class.java)
                // The cap also applies on read, so a longer file still yields at most 200 entries.
                return hs.list.subList(0, Math.min(max_history, hs.list.size))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return emptyList()
        }

        fun add(ent: Entity) {
            try {
                // Dropping the same id first moves a re-added entity to the front instead of
                // duplicating it.
                var lst = get().filter { it.id != ent.id }.toMutableList()
                lst.add(0, ent)
                // For example, 200 stored entries plus the new one make 201, and trimming drops
                // the oldest.
                lst = lst.toList().subList(0, Math.min(max_history, lst.size)).toMutableList()

                val fh = File(App.context.filesDir, "history.list")
                FileOutputStream(fh.path).use { fos -> fos.write(Gson().toJson(HistorySave(lst.toList())).toByteArray()) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Errors from the channel update are swallowed, so they never undo the saved
                    // file.
                    thread {
                        try {
                            ReleasesChannels.updateHistoryChannel()
                        } catch (e: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
