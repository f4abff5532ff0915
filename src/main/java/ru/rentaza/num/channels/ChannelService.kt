package ru.rentaza.num.channels

import android.os.Build

import kotlin.concurrent.thread

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.channels.releases.ReleaseProvider as Provider
import ru.rentaza.num.tmdb.model.entity.Entity

/**
 * Both update paths take the same lock, so channel writes never interleave.
 */
object ChannelService {
    private val lock = Object()
    fun updateChannels() {
        // Preview channels are only available from Android O on; older systems skip the whole
        // update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return
        synchronized(lock) {
            var ch1: List<Entity> = emptyList()
            var ch2: List<Entity> = emptyList()
            var ch3: List<Entity> = emptyList()
            var ch4: List<Entity> = emptyList()
            var ch5: List<Entity> = emptyList()
            var ch6: List<Entity> = emptyList()

            // Load all channel contents in parallel
            val threads = mutableListOf<Thread>().apply {
                add(thread {
                    ch1 = Provider.get("movies", true)
                })
                add(thread {
                    ch2 = Provider.get("serials", true)
                })
                add(thread {
                    ch3 = Provider.get("cartoons", true)
                })
                add(thread {
                    ch4 = Provider.get("legends", true)
                })
                add(thread {
                    ch5 = Provider.get("filter", true)
                })
                add(thread {
                    ch6 = Provider.get("history", false)
                })
            }

            val context = App.context
            // Joins in list order, so channels are written in a fixed order, each once its own
            // load has finished.
            threads[0].join()
            ChannelProvider(context.getString(R.string.releases_movies), "movies").update(ch1)
            threads[1].join()
            ChannelProvider(context.getString(R.string.releases_tvs), "serials").update(ch2)
            threads[2].join()
            ChannelProvider(context.getString(R.string.cartoons), "cartoons").update(ch3)
            threads[3].join()
            ChannelProvider(context.getString(R.string.top_rated), "legends").update(ch4)
            threads[4].join()
            ChannelProvider(context.getString(R.string.filter), "filter").update(ch5)
            threads[5].join()
            ChannelProvider(context.getString(R.string.history), "history").update(ch6)
        }
    }

    /**
     * Refreshes only the history channel, using the same loader arguments as the full update.
     */
    fun updateHistoryChannel() {
        synchronized(lock) {
            val ch6 = Provider.get("history", false)
            ChannelProvider(App.context.getString(R.string.history), "history").update(ch6)
        }
    }
}
