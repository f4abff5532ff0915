package com.drariro.binary.internal

import com.drariro.binary.BinaryString
import com.drariro.binary.asBinaryString
import com.drariro.binary.buildBinaryString
import com.drariro.binary.chunked

/** A streaming SHA-1. */
private class Sha1Hash {

    /**
     * Counts only bytes already hashed, so it is always a multiple of 64.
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
        val chunks = (bytes + unprocessed).chunked(64)
        unprocessed = BinaryString.EMPTY
        // Only full 64-byte chunks are hashed; a shorter tail is kept for the next call.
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
            // Zero bytes so data plus the 0x80 byte ends 8 short of a 64-byte boundary; 10 bytes
            // get 45 zeros.
            append(ByteArray((56 - (messageLength + 1) % 64) % 64))

            // Cast before shifting because messageLength is multiplied by 8
            append((messageLength.toLong() shl 3).toByteArray().copyOf())
        }.chunked(64).forEach { chunk ->
            currentDigest = chunk.processChunk(currentDigest)
        }

        return currentDigest.toByteArray().asBinaryString(false)
    }
}
