/*
 * Describes one torrent entry as Gson reads it from JSON: each property is bound to a JSON key by
 * its @SerializedName, so a Kotlin name can differ from its key, as Sn and So do for "_sn" and
 * "_so".
 */
package ru.rentaza.num.retrackers.torrs

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also emits a no-argument constructor that Gson can
 * build instances through. Any key missing from the JSON leaves its field null, so readers must
 * null-check each field. Renaming a property does not change the mapping, but editing an
 * annotation string unbinds that JSON key.
 */
data class TorrsT(
        @SerializedName("size")
        var size: Long?=null,
        @SerializedName("quality")
        var quality: Int?=null,
        @SerializedName("videotype")
        var videotype: String?=null,
        @SerializedName("voices")
        var voices: ArrayList<String>?=null,
        @SerializedName("seasons")
        var seasons: ArrayList<String>?=null,
        @SerializedName("trackerName")
        var trackerName: String?=null,
        @SerializedName("types")
        var types: ArrayList<String>?=null,
        @SerializedName("url")
        var url: String?=null,
        @SerializedName("title")
        var title: String?=null,
        @SerializedName("sid")
        var sid: Int?=null,
        @SerializedName("pir")
        var pir: Int?=null,
        @SerializedName("sizeName")
        var sizeName: String?=null,
        @SerializedName("createTime")
        var createTime: String?=null,
        @SerializedName("updateTime")
        var updateTime: String?=null,
        @SerializedName("checkTime")
        var checkTime: String?=null,
        @SerializedName("magnet")
        var magnet: String?=null,
        @SerializedName("name")
        var name: String?=null,
        @SerializedName("originalname")
        var originalname: String?=null,
        @SerializedName("relased")
        var relased: Int?=null,
        @SerializedName("_sn")
        var Sn: String?=null,
        @SerializedName("_so")
        var So: String?=null
)
