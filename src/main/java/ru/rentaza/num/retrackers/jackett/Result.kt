/*
 * Holds one search result that Gson parses from JSON, with each property bound to a capitalised
 * JSON key. Category, info hash, link and magnet URI may be null, and all other fields are
 * declared non-null.
 */
package ru.rentaza.num.retrackers.jackett

import com.google.gson.annotations.SerializedName

data class Result(
    @SerializedName("Category") val category: List<Int>?,
    @SerializedName("CategoryDesc") val categoryDesc: String,
    @SerializedName("DownloadVolumeFactor") val downloadVolumeFactor: Double,
    @SerializedName("InfoHash") val infoHash: String?,
    @SerializedName("Link") val link: String?,
    @SerializedName("MagnetUri") val magnetUri: String?,
    @SerializedName("Peers") val peers: Int,
    @SerializedName("Seeders") val seeders: Int,
    @SerializedName("PublishDate") val publishDate: String,
    @SerializedName("Size") val size: Long,
    @SerializedName("Title") val title: String,
    @SerializedName("Tracker") val tracker: String
)
