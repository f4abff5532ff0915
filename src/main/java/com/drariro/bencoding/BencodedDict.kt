package com.drariro.bencoding

/**
 * Holds bencoded dictionary data.
 *
 * @property value The data that this [BencodedDict] holds.
 */
data class BencodedDict(
    private val value: Map<BencodedString, BencodedData>
) : BencodedData(), Map<BencodedString, BencodedData> by value
