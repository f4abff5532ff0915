package com.drariro.bencoding

import com.drariro.binary.BinaryString

/** Parent class for [BencodedInt], [BencodedString], [BencodedList], and [BencodedDict]. */
sealed class BencodedData {
    /** Encodes this data as a [BinaryString]. */
    fun encode(): BinaryString = Encoder(this).encode()
}
