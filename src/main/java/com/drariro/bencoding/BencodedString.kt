package com.drariro.bencoding

import com.drariro.binary.BinaryString

/**
 * Holds bencoded string data.
 *
 * @property value The data that this [BencodedString] holds.
 */
data class BencodedString(val value: BinaryString) : BencodedData()
