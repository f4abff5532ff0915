/*
 * Refreshes TV home-screen channels: for each category it fetches releases from ReleaseProvider
 * and passes them to ChannelManager.update. update builds the category list from preference flags,
 * then works either sequentially on the caller's thread or in parallel coroutines on the IO
 * dispatcher. The single-channel methods refresh only history or favorite. Every entry point
 * returns early when the TV content provider is unavailable.
 */
package ru.rentaza.num.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.rentaza.num.app.MAX_CHANNEL_CAP
import ru.rentaza.num.content.releases.ReleaseProvider
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

object ReleasesChannels {
    private const val TAG = "ReleasesChannels"

    private val lock = Object()

    fun update(sync: Boolean = true) {
        if (!Utils.isTvContentProviderAvailable())
            return

        synchronized(lock) {
            // "uhd" appears only without the TMDB source, "animetv" only with it, "filter" only
            // when a filter is set, and filterNotNull drops the rest. With TMDB on and no filter,
            // 9 categories remain.
            val categories = listOf(
                "movies",
                "serials",
                "cartoons",
                "cartoonstv",
                "legends",
                "uhd".takeUnless { Prefs.isTMDBSource },
                "anime",
                "animetv".takeIf { Prefs.isTMDBSource },
                "filter".takeIf { Prefs.isFilterSet },
                "history",    //last
                "favorite"    //last
            ).filterNotNull()

            if (sync)
                updateChannels(categories)
            else
                CoroutineScope(Dispatchers.IO).launch {
                    updateChannelsAsync(categories)
                }
        }
    }

    // Обновление только канала истории просмотров
    fun updateHistoryChannel() {
        if (!Utils.isTvContentProviderAvailable())
            return

        synchronized(lock) {
            // Unlike updateChannels, this fetch uses index false and is not cut to
            // MAX_CHANNEL_CAP.
            val items = ReleaseProvider.get("history", false)?.items ?: emptyList()
            ChannelManager.update(
                name = "history",
                list = items
            )
        }
    }

    // Обновление только канала избранного
    fun updateFavoriteChannel() {
        if (!Utils.isTvContentProviderAvailable())
            return

        synchronized(lock) {
            val items = ReleaseProvider.get("favorite", false)?.items ?: emptyList()
            ChannelManager.update(
                name = "favorite",
                list = items
            )
        }
    }

    private fun updateChannels(categories: List<String>) {
        categories.forEach { cat ->


            val index = cat != "history" && cat != "favorite"
            val items = ReleaseProvider.get(cat, index)?.items?.take(MAX_CHANNEL_CAP) ?: emptyList()
            ChannelManager.update(
                name = cat,
                list = items
            )
        }
    }

    private suspend fun updateChannelsAsync(categories: List<String>) {
        coroutineScope {
            // If any fetch throws, coroutineScope cancels the other categories and awaitAll
            // rethrows.
            categories.map { cat ->
                async {
                    val index = cat != "history" && cat != "favorite"
                    val items = ReleaseProvider.get(cat, index)?.items?.take(MAX_CHANNEL_CAP) ?: emptyList()
                    ChannelManager.update(
                        name = cat,
                        list = items
                    )
                }
            }.awaitAll()
        }
    }
}
