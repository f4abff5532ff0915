/*
 * Holds one media stream's description as Gson reads it from JSON, with each property bound to its
 * snake_case key by @SerializedName.
 */
package ru.rentaza.num.retrackers.torrs

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so keys missing from the JSON stay null;
 * bit_rate stays a string.
 */
data class Ffprobe(
    @SerializedName("index")
    var index: Int? = null,
    @SerializedName("codec_name")
    var codecName: String? = null,
    @SerializedName("codec_long_name")
    var codecLongName: String? = null,
    @SerializedName("codec_type")
    var codecType: String? = null,
    @SerializedName("width")
    var width: Int? = null,
    @SerializedName("height")
    var height: Int? = null,
    @SerializedName("coded_width")
    var codedWidth: Int? = null,
    @SerializedName("coded_height")
    var codedHeight: Int? = null,
    @SerializedName("bit_rate")
    var bitRate: String? = null
)
