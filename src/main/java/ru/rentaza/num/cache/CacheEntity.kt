/*
 * Holds one cached string with the millisecond time it was stored.
 */
package ru.rentaza.num.cache

data class CacheEntity(var timestamp: Long, var data: String)
