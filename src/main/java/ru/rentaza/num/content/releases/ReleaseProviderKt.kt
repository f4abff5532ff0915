package ru.rentaza.num.content.releases

/**
 * Keeps date and time and truncates only items; null items stay null.
 */
fun ReleaseID.take(n: Int) = ReleaseID(date, time, items?.take(n))

@JvmName("takeOf")
fun take(releases: ReleaseID, n: Int) = releases.take(n)
