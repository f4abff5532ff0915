/*
 * Returns string data by name from a disk cache, calling the loader on a miss or once the entry is
 * older than cacheTime. Non-empty results are stored with the current time; a refresh that throws
 * or returns empty yields the stale data.
 */
package ru.rentaza.num.cache

import java.util.concurrent.ConcurrentHashMap

import ru.rentaza.num.utils.Coroutines

object Cache {
    const val OneDay = 24 * 60 * 60 * 1000L
    const val ThreeHour = 3 * 60 * 60 * 1000L
    const val OneWeek = 7 * 24 * 60 * 60 * 1000L
    const val CollectsTimeCache = OneDay
    const val TMDBTimeCache = OneDay
    const val TMDBDetailTimeCache = OneDay
    const val TorrentTimeCache = ThreeHour
    const val ReleasesTimeCache = ThreeHour
    private val locks = ConcurrentHashMap<String, Any>()
    private const val MAX_LOCKS = 256

    /**
     * One monitor per cache name keeps loads of different names from waiting on each other; past
     * 256 names the map is emptied.
     */
    private fun lockOf(name: String): Any {
        if (locks.size > MAX_LOCKS) {
            locks.clear()
        }
        return locks.getOrPut(name) { Any() }
    }

    fun get(name: String, cacheTime: Long, load: () -> String): String {
        synchronized(lockOf(name)) {
            val cache = CacheStorage.getCache(name)
            if (cache == null) {
                // Here an exception from load reaches the caller, and an empty result is returned
                // without being stored.
                val backData = load()
                if (backData.isNotEmpty()) {
                    Coroutines.launch("CacheSet") {
                        CacheStorage.setCache(
                            name, CacheEntity(
                                System.currentTimeMillis(),
                                backData
                            )
                        )
                    }
                }
                return backData
            }
            val curTime = System.currentTimeMillis()
            // Example: stored at 1,000 with ThreeHour, a reload starts once the clock passes
            // 10,801,000.
            if (curTime > cache.timestamp + cacheTime)
                try {
                    val backData = load()
                    if (backData.isNotEmpty()) {
                        val cacheData = CacheEntity(
                            System.currentTimeMillis(),
                            backData
                        )
                        CacheStorage.setCache(name, cacheData)
                        return backData
                    }
                } catch (e: Exception) {
                    // fall back to the stale cached data
                }

            return cache.data
        }
    }

}
