package com.drariro.binary.internal

import com.drariro.binary.BinaryString
import com.drariro.binary.BinaryStringBuilder
import com.drariro.binary.buildBinaryString

/** The eight bytes of this [Long], big-endian. */
internal fun Long.toByteArray(): ByteArray = ByteArray(8) { (this shr ((7 - it) * 8)).toByte() }

/** Appends every byte of [bytes]. */
internal fun BinaryStringBuilder.append(bytes: ByteArray) = append(*bytes)

/** The bytes of this [BinaryString] followed by those of [other]. */
internal operator fun BinaryString.plus(other: BinaryString): BinaryString = buildBinaryString {
    append(this@plus)
    append(other)
}
