/*
 * Refreshes the app's six preview channels from ReleaseProvider. updateChannels fetches every list
 * on its own thread. It then publishes the lists in a fixed order, each one as soon as its fetch
 * is joined. updateHistoryChannel refreshes only the history channel. Both methods hold the same
 * lock, so their runs never overlap.
 */
package ru.rentaza.num.channels

import android.os.Build

import kotlin.concurrent.thread

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.channels.releases.ReleaseProvider
import ru.rentaza.num.tmdb.model.entity.Entity

object ChannelService {
    /**
     * Shared by both update methods so that two runs never rebuild the same channels at once.
     */
    private val lock = Object()
    fun updateChannels() {
        // Only this method returns early below Android O; updateHistoryChannel has no such check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return
        synchronized(lock) {
            // Each list starts empty and is overwritten by its fetch thread; reading it after join
            // on that thread sees the written value.
            var movies: List<Entity> = emptyList()
            var serials: List<Entity> = emptyList()
            var cartoons: List<Entity> = emptyList()
            var legends: List<Entity> = emptyList()
            var filtered: List<Entity> = emptyList()
            var history: List<Entity> = emptyList()

            // Load all channel contents in parallel
            val threads = mutableListOf<Thread>().apply {
                add(thread {
                    movies = ReleaseProvider.get("movies", true)
                })
                add(thread {
                    serials = ReleaseProvider.get("serials", true)
                })
                add(thread {
                    cartoons = ReleaseProvider.get("cartoons", true)
                })
                add(thread {
                    legends = ReleaseProvider.get("legends", true)
                })
                add(thread {
                    filtered = ReleaseProvider.get("filter", true)
                })
                add(thread {
                    history = ReleaseProvider.get("history", false)
                })
            }

            val context = App.context
            // Joining in order lets the movies channel publish while later fetches may still be
            // running. Each channel's update waits only for its own fetch and for the updates
            // before it.
            threads[0].join()
            ChannelProvider(context.getString(R.string.releases_movies), "movies").update(movies)
            threads[1].join()
            ChannelProvider(context.getString(R.string.releases_tvs), "serials").update(serials)
            threads[2].join()
            ChannelProvider(context.getString(R.string.cartoons), "cartoons").update(cartoons)
            threads[3].join()
            ChannelProvider(context.getString(R.string.top_rated), "legends").update(legends)
            threads[4].join()
            ChannelProvider(context.getString(R.string.filter), "filter").update(filtered)
            threads[5].join()
            ChannelProvider(context.getString(R.string.history), "history").update(history)
        }
    }

    /**
     * Fetches the history list on the calling thread and rebuilds just that channel, under the
     * same lock as a full update.
     */
    fun updateHistoryChannel() {
        synchronized(lock) {
            val history = ReleaseProvider.get("history", false)
            ChannelProvider(App.context.getString(R.string.history), "history").update(history)
        }
    }
}
