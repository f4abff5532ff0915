package com.drariro.bencoding

/**
 * Holds bencoded list data.
 *
 * @property value The data that this [BencodedList] holds.
 */
data class BencodedList(
    private val value: List<BencodedData>
) : BencodedData(), List<BencodedData> by value
