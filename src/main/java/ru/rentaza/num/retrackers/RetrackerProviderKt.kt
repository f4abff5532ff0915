@file:JvmName("RetrackerProviderKt")

package ru.rentaza.num.retrackers

/**
 * Same tag string that Provider passes to Utils.debugLog.
 */
private const val TAG = "RetrackerProvider"
