package com.drariro.bencoding

import com.drariro.binary.BinaryString
import com.drariro.binary.slice
import java.math.BigInteger

/**
 * Parses a [BinaryString] into [BencodedData].
 *
 * @property source The bytes to decode; they must hold exactly one value.
 */
class Decoder(private val source: BinaryString) {
    private var position = 0

    /**
     * Parses [source].
     *
     * @throws IllegalArgumentException if [source] is not well-formed bencoded data.
     */
    fun decode(): BencodedData {
        position = 0
        val value = decodeValue()
        require(position == source.size) { "Unexpected data at $position" }
        return value
    }

    private fun peek(): Byte {
        require(position < source.size) { "Unexpected end of data at $position" }
        return source[position]
    }

    private fun decodeValue(): BencodedData =
        when (BencoderToken.of(peek())) {
            BencoderToken.INTEGER -> decodeInt()
            BencoderToken.LIST -> decodeList()
            BencoderToken.DICT -> decodeDict()
            else -> decodeString()
        }

    /** Reads ASCII characters up to [end], which is consumed too. */
    private fun readUntil(end: BencoderToken): String {
        val digits = StringBuilder()
        while (peek() != end.token) digits.append(source[position++].toInt().toChar())
        position++
        return digits.toString()
    }

    private fun decodeInt(): BencodedInt {
        position++
        val digits = readUntil(BencoderToken.END)
        require(digits.matches(Regex("0|-?[1-9][0-9]*"))) { "Bad integer '$digits'" }
        return BencodedInt(BigInteger(digits))
    }

    private fun decodeString(): BencodedString {
        val length = readUntil(BencoderToken.STRING_SEPARATOR)
        require(length.matches(Regex("0|[1-9][0-9]*"))) { "Bad string length '$length'" }
        val size = length.toInt()
        require(size <= source.size - position) { "String of $size bytes runs past the end" }
        if (size == 0) return BencodedString(BinaryString.EMPTY)
        val value = source.slice(position, position + size - 1)
        position += size
        return BencodedString(value)
    }

    private fun decodeList(): BencodedList {
        position++
        val items = mutableListOf<BencodedData>()
        while (peek() != BencoderToken.END.token) items += decodeValue()
        position++
        return BencodedList(items)
    }

    private fun decodeDict(): BencodedDict {
        position++
        // Linked, so that encode() writes the keys back in the order they were read.
        val entries = LinkedHashMap<BencodedString, BencodedData>()
        while (peek() != BencoderToken.END.token) {
            val key = decodeValue() as? BencodedString
                ?: throw IllegalArgumentException("Dictionary key at $position is not a string")
            entries[key] = decodeValue()
        }
        position++
        return BencodedDict(entries)
    }
}
