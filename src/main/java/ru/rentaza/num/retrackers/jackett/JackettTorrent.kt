package ru.rentaza.num.retrackers.jackett

/**
 * Results is nullable, so check it before iterating.
 */
data class JackettTorrent(
    val Results: List<Result>?
)
