/*
 * Checks the bencoding decoder and encoder together with the binary string's SHA-1. A torrent must
 * round-trip byte for byte and its info dict must hash as the JDK does. SHA-1 must match the JDK
 * across block sizes, and malformed input must throw IllegalArgumentException.
 */
package com.drariro

import com.drariro.bencoding.BencodedDict
import com.drariro.bencoding.BencodedInt
import com.drariro.bencoding.BencodedList
import com.drariro.bencoding.BencodedString
import com.drariro.bencoding.decode
import com.drariro.binary.asBinaryString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.MessageDigest

class BencodingTest {
    /**
     * Looks up a dict entry by its name, turned into a binary string key.
     */
    private fun key(dict: BencodedDict, name: String) = dict.getValue(BencodedString(name.asBinaryString()))

    @Test
    fun torrentDecodesAndItsInfoDictHashesToTheInfoHash() {
        // 70 bytes of pieces make the info dict longer than one SHA-1 block.
        val pieces = ByteArray(70) { (it * 7).toByte() }
        val info = "d6:lengthi-12345e4:name9:Film.2024".encodeToByteArray() +
            "6:pieces70:".encodeToByteArray() + pieces + "e".encodeToByteArray()
        val torrent = "d13:announce-listll10:udp://a:80el10:udp://b:90ee4:info".encodeToByteArray() + info + "e".encodeToByteArray()

        val data = torrent.asBinaryString().decode() as BencodedDict
        val tiers = key(data, "announce-list") as BencodedList
        assertEquals("udp://b:90", ((tiers[1] as BencodedList)[0] as BencodedString).value.utf8)
        val infoDict = key(data, "info") as BencodedDict
        assertEquals("Film.2024", (key(infoDict, "name") as BencodedString).value.utf8)
        assertEquals(BencodedInt((-12345).toBigInteger()), key(infoDict, "length"))

        // Re-encoding must give back the exact input bytes. That is why the info dict's encoded
        // hash can equal the hash of its raw bytes.
        assertEquals(torrent.asBinaryString(), data.encode())
        val expected = MessageDigest.getInstance("SHA-1").digest(info).joinToString("") { "%02x".format(it) }
        assertEquals(expected, infoDict.encode().sha1.hex)
    }

    @Test
    fun sha1MatchesTheJdkAcrossBlockAndPaddingBoundaries() {
        // Sizes 0 and 55 fit one padded block, 56 needs a second block for the length, 64 fills
        // one block exactly, and 119 and 200 span several.
        for (size in listOf(0, 55, 56, 64, 119, 200)) {
            val bytes = ByteArray(size) { (it * 31 + 5).toByte() }
            val expected = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
            assertEquals("size $size", expected, bytes.asBinaryString().sha1.hex)
        }
    }

    @Test
    fun malformedInputIsRejected() {
        // Each case breaks one rule: an unterminated int, leading zeros, a negative zero, a string
        // shorter than its length, an unclosed list, an int as a dict key, trailing bytes, an
        // unknown type byte, and empty input.
        for (bad in listOf("i12", "i01e", "i-0e", "5:abc", "l4:spam", "di1e4:spame", "4:spamX", "x", "")) {
            assertThrows(bad, IllegalArgumentException::class.java) { bad.asBinaryString().decode() }
        }
    }
}
