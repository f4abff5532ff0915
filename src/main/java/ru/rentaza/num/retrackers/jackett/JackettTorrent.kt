/*
 * Models a Jackett search response: its JSON "Results" array, nullable when absent.
 */
package ru.rentaza.num.retrackers.jackett

import com.google.gson.annotations.SerializedName

data class JackettTorrent(
    @SerializedName("Results") val results: List<Result>?
)
