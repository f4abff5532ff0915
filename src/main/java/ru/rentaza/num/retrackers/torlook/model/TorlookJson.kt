/*
 * Pairs a nullable, replaceable list of results with a required error flag and message.
 */
package ru.rentaza.num.retrackers.torlook.model

data class TorlookJson(
    val cached_date: String?,
    var data: MutableList<Data>?,
    val error: Boolean,
    val message: String
)
