package com.drariro.binary.internal

import com.drariro.binary.BinaryString
import com.drariro.binary.asBinaryString
import java.io.IOException

/** Returns [this][BinaryString] encoded as standard Base64, padded with '='. */
fun BinaryString.encodeToBase64(): String {
    val bytes = toByteArray()
    val out = StringBuilder((bytes.size + 2) / 3 * 4)
    for (start in bytes.indices step 3) {
        val count = minOf(3, bytes.size - start)
        // Three bytes make 24 bits, written as four 6-bit digits; missing bytes count as zero.
        var bits = 0
        for (i in 0 until 3) bits = bits shl 8 or (if (i < count) bytes[start + i].toInt() and 0xff else 0)
        for (i in 0 until 4) {
            out.append(if (i <= count) BASE_64_DIGIT_CHARS[bits shr (18 - 6 * i) and 0x3f] else '=')
        }
    }
    return out.toString()
}

/** Converts [this] from Base64 to a binary string; whitespace is ignored and padding optional. */
@Throws(IOException::class)
fun String.decodeBase64(): BinaryString {
    val digits = filterNot { it.isWhitespace() }.trimEnd('=')
    if (digits.length % 4 == 1) throw IOException("Base64 input has a dangling digit")
    val out = mutableListOf<Byte>()
    digits.chunked(4).forEach { chunk ->
        val (c1, c2, c3, c4) = chunk
        val values = listOfNotNull(c1, c2, c3, c4).map {
            BASE_64_DIGIT_CHARS.indexOf(it).also { value ->
                if (value < 0) throw IOException("Not a Base64 character '$it'")
            }
        }
        var bits = 0
        for (i in 0 until 4) bits = bits shl 6 or values.getOrElse(i) { 0 }
        // n digits carry n - 1 whole bytes.
        for (i in 0 until values.size - 1) out += (bits shr (16 - 8 * i)).toByte()
    }
    return out.toByteArray().asBinaryString(defensiveCopy = false)
}
