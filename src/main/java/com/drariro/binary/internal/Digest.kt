package com.drariro.binary.internal

/**
 * The five 32-bit SHA-1 state words, in order.
 */
internal data class Digest(val first: UInt, val second: UInt, val third: UInt, val fourth: UInt, val fifth: UInt)

/** The five state words, big-endian: the 20 bytes of a SHA-1 hash. */
internal fun Digest.toByteArray(): ByteArray =
    listOf(first, second, third, fourth, fifth)
        .flatMap { word -> (3 downTo 0).map { (word shr (it * 8)).toByte() } }
        .toByteArray()
