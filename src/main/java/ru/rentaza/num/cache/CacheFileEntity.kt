/*
 * Holds the JSON fields that CacheFile writes and reads back with Gson.
 */
package ru.rentaza.num.cache

internal data class CacheFileEntity(
        val CacheName: String,
        val CacheBuffer: String,
        val Timestamp: Long
)
