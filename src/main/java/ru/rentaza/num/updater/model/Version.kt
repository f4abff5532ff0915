/*
 * Holds one release entry read from the update JSON.
 */
package ru.rentaza.num.updater.model

data class Version(
    val desc: String,
    val link: String,
    val version: String,
    val versionInt: Int
)
