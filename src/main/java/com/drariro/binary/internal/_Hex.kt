/*
 * Converts between BinaryString bytes and lowercase hex text, two digits per byte.
 */
package com.drariro.binary.internal

import com.drariro.binary.BinaryString
import com.drariro.binary.asBinaryString
import java.util.Locale

/** Returns [this][BinaryString] encoded as a lowercase hex string.  */
fun BinaryString.encodeHex(): String {
    val result = CharArray(size shl 1)
    var c = 0

    for (b in this) {
        // toInt sign-extends, so both nibbles are masked: byte -1 gives index 15 twice, which is
        // "ff".
        val byte = b.toInt()
        result[c++] = HEX_DIGIT_CHARS[byte shr 4 and 0xf]
        result[c++] = HEX_DIGIT_CHARS[byte and 0xf]
    }

    return String(result)
}

/** Converts [this] from hex to a binary string. */
fun String.decodeHex(): BinaryString {
    // Each byte needs two digits, so an odd length is rejected.
    require(length % 2 == 0) { "Expected to be byte aligned but has length $length" }

    // The input is lowercased first so uppercase digits decode too, for example "Ab" yields 0xab.
    return lowercase(Locale.getDefault()).chunked(2) { (c1, c2) ->
        require(HEX_DIGIT_CHARS.contains(c1) && HEX_DIGIT_CHARS.contains(c2)) {
            "Not a hex character 0x$c1$c2"
        }

        val index1 = HEX_DIGIT_CHARS.indexOf(c1)
        val index2 = HEX_DIGIT_CHARS.indexOf(c2)

        ((index1 shl 4) or index2).toByte()
    }.toByteArray().asBinaryString()
}
