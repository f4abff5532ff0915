package com.drariro.bencoding

/**
 * The bytes that mark bencoded values: i42e, l...e, d...e and 4:spam.
 *
 * @property token The byte written for this marker.
 */
enum class BencoderToken(val token: Byte) {
    INTEGER('i'.code.toByte()),
    LIST('l'.code.toByte()),
    DICT('d'.code.toByte()),
    END('e'.code.toByte()),
    STRING_SEPARATOR(':'.code.toByte());

    companion object {
        /** The marker that [byte] stands for, or null for a byte that starts no value. */
        fun of(byte: Byte): BencoderToken? = values().firstOrNull { it.token == byte }
    }
}
