/*
 * Computes SHA-1 digests of BinaryString values. Sha1Hash keeps a chaining Digest, a count of
 * compressed bytes and a leftover partial block. update sends each whole 64-byte block to
 * processChunk, and digest pads the leftover and compresses the final blocks. sha1HashDigest makes
 * a new instance for each call and runs one update, then digest.
 */
package com.drariro.binary.internal

import com.drariro.binary.BinaryString
import com.drariro.binary.asBinaryString
import com.drariro.binary.buildBinaryString
import com.drariro.binary.chunked

/** A streaming SHA-1. */
private class Sha1Hash {

    /**
     * Counts only bytes already compressed; digest adds the leftover size to it.
     */
    private var messageLength = 0
    private var unprocessed = BinaryString.EMPTY
    private var currentDigest = Digest(
        first = 0x67452301u,
        second = 0xEFCDAB89u,
        third = 0x98BADCFEu,
        fourth = 0x10325476u,
        fifth = 0xC3D2E1F0u
    )

    fun update(bytes: BinaryString) {
        // Buffer until we have a full block to process
        val chunks = (unprocessed + bytes).chunked(64)
        unprocessed = BinaryString.EMPTY
        // Each full 64-byte chunk is compressed in order; a shorter trailing chunk becomes the new
        // leftover, so at most 63 bytes wait.
        chunks.forEach { chunk ->
            if (chunk.size == 64) {
                currentDigest = chunk.processChunk(currentDigest)
                messageLength += 64
            } else {
                unprocessed = chunk
            }
        }
    }

    fun digest(): BinaryString {
        // Append 100000..0 followed by the message length to the message.
        val messageLength = messageLength + unprocessed.size
        buildBinaryString {
            append(unprocessed)
            append(byteArrayOf(0x80.toByte()))
            // The zeros bring the leftover plus the 0x80 byte to 56 mod 64: 3 bytes need 52 zeros,
            // and 60 bytes need (56 - 61).mod(64) = 59.
            append(ByteArray((56 - (messageLength + 1) % 64).mod(64)))

            // Cast before shifting because messageLength is multiplied by 8
            append((messageLength.toLong() shl 3).toByteArray().copyOf())
        }.chunked(64).forEach { chunk ->
            currentDigest = chunk.processChunk(currentDigest)
        }

        return currentDigest.toByteArray().asBinaryString(false)
    }
}

/** Runs the SHA-1 compression function over this 64-byte block, starting from [digest]. */
private fun BinaryString.processChunk(digest: Digest): Digest {
    val w = Array(80) { 0u }
    for (i in 0 until 16) {
        // Packs four bytes big-endian into one word; masking with 0xffu drops the sign extension
        // of negative bytes.
        w[i] = (0 until 4).fold(0u) { word, j -> word shl 8 or (get(i * 4 + j).toUInt() and 0xffu) }
    }
    for (i in 16 until 80) w[i] = (w[i - 3] xor w[i - 8] xor w[i - 14] xor w[i - 16]).rotateLeft(1)

    var a = digest.first
    var b = digest.second
    var c = digest.third
    var d = digest.fourth
    var e = digest.fifth
    for (i in 0 until 80) {
        // The 80 rounds come in four groups of 20, each with its own mixing function and constant.
        val (f, k) = when (i / 20) {
            0 -> (b and c or (b.inv() and d)) to 0x5A827999u
            1 -> (b xor c xor d) to 0x6ED9EBA1u
            2 -> (b and c or (b and d) or (c and d)) to 0x8F1BBCDCu
            else -> (b xor c xor d) to 0xCA62C1D6u
        }
        // UInt addition wraps modulo 2^32, as SHA-1 requires.
        val temp = a.rotateLeft(5) + f + e + k + w[i]
        e = d
        d = c
        c = b.rotateLeft(30)
        b = a
        a = temp
    }
    // Adds the round result to the incoming state to form the next chaining value.
    return Digest(
        first = digest.first + a,
        second = digest.second + b,
        third = digest.third + c,
        fourth = digest.fourth + d,
        fifth = digest.fifth + e
    )
}

/** The SHA-1 hash of this [BinaryString], 20 bytes. */
fun BinaryString.sha1HashDigest(): BinaryString = Sha1Hash().apply { update(this@sha1HashDigest) }.digest()
