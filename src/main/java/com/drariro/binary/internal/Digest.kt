package com.drariro.binary.internal

/**
 * The five 32-bit SHA-1 state words, in order.
 */
internal data class Digest(val first: UInt, val second: UInt, val third: UInt, val fourth: UInt, val fifth: UInt)
