package com.drariro.bencoding

import java.math.BigInteger

/**
 * Holds bencoded integer data.
 *
 * @property value The data that this [BencodedInt] holds.
 */
data class BencodedInt(val value: BigInteger) : BencodedData()
