package com.drariro.bencoding

import com.drariro.binary.BinaryString
import com.drariro.binary.BinaryStringBuilder
import com.drariro.binary.asBinaryString
import com.drariro.binary.buildBinaryString

/**
 * Converts [BencodedData] to the corresponding [BinaryString] representation.
 *
 * @property source The data to encode.
 */
class Encoder(private val source: BencodedData) {

    /** Converts [source] to the corresponding [BinaryString] representation. */
    fun encode(): BinaryString =
        buildBinaryString {
            // One builder is shared by the whole recursion, so nested values append in place.
            encodeValue(source, this)
        }

    /** Updates [toAppendTo] with the result of encoding [value]. */
    private fun encodeValue(value: BencodedData, toAppendTo: BinaryStringBuilder) {
        // Exhaustive over the sealed class, so a new BencodedData subtype will not compile until
        // it gets a branch here.
        when (value) {
            is BencodedInt -> encodeInt(value, toAppendTo)
            is BencodedString -> encodeString(value, toAppendTo)
            is BencodedList -> encodeList(value, toAppendTo)
            is BencodedDict -> encodeDict(value, toAppendTo)
        }
    }

    /** Updates [toAppendTo] with the result of encoding [data]. */
    private fun encodeInt(data: BencodedInt, toAppendTo: BinaryStringBuilder) {
        toAppendTo.append(BencoderToken.INTEGER.token)
        // Base-10 with a leading '-' for negatives, so 42 encodes as i42e and -3 as i-3e.
        val digits = data.value.toString()
        toAppendTo.append(digits.asBinaryString())
        toAppendTo.append(BencoderToken.END.token)
    }

    /** Updates [toAppendTo] with the result of encoding [data]. */
    private fun encodeString(data: BencodedString, toAppendTo: BinaryStringBuilder) {
        // The prefix counts bytes of the BinaryString, so a 4-byte "spam" becomes 4:spam and an
        // empty value becomes 0:.
        toAppendTo.append(data.value.size.toString().asBinaryString())
        toAppendTo.append(BencoderToken.STRING_SEPARATOR.token)
        toAppendTo.append(data.value)
    }

    /** Updates [toAppendTo] with the result of encoding [data]. */
    private fun encodeList(data: BencodedList, toAppendTo: BinaryStringBuilder) {
        toAppendTo.append(BencoderToken.LIST.token)
        for (item in data) {
            encodeValue(item, toAppendTo)
        }
        toAppendTo.append(BencoderToken.END.token)
    }

    /** Updates [toAppendTo] with the result of encoding [data]. */
    private fun encodeDict(data: BencodedDict, toAppendTo: BinaryStringBuilder) {
        toAppendTo.append(BencoderToken.DICT.token)
        // Keys are written in the order data.entries yields them; nothing here sorts them.
        for ((key, value) in data.entries) {
            encodeValue(key, toAppendTo)
            encodeValue(value, toAppendTo)
        }
        toAppendTo.append(BencoderToken.END.token)
    }
}
