package ru.rentaza.num.retrackers.jackett

/**
 * Only Category, InfoHash, Link and MagnetUri may be null.
 */
data class Result(
    val Category: List<Int>?,
    val CategoryDesc: String,
    val DownloadVolumeFactor: Double,
    val InfoHash: String?,
    val Link: String?,
    val MagnetUri: String?,
    val Peers: Int,
    val Seeders: Int,
    val PublishDate: String,
    val Size: Long,
    val Title: String,
    val Tracker: String
)
