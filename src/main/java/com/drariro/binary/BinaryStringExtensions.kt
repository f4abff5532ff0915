package com.drariro.binary

/**
 * Converts a byte array to a [BinaryString] representation.
 *
 * @return a [BinaryString] instance representing the byte array.
 */
public fun ByteArray.asBinaryString(defensiveCopy: Boolean = true): BinaryString =
  ByteArrayBinaryString(this, defensiveCopy)

/**
 * Converts a string to a [BinaryString] using UTF-8 representation.
 *
 * @return The [BinaryString] representation of the string.
 */
public fun String.asBinaryString(): BinaryString =
  encodeToByteArray().asBinaryString(defensiveCopy = false)

/**
 * Builds a new instance of [BinaryString] using the [builder] lambda.
 *
 * @param builder the lambda function used to add data to the [BinaryString].
 * @return a new instance of [BinaryString] with the data added in the [builder] lambda.
 */
public fun buildBinaryString(builder: BinaryStringBuilder.() -> Unit): BinaryString =
  BinaryStringBuilder().apply { builder() }.build()

/**
 * Slices the [BinaryString] from [startIndex] to [endIndex].
 *
 * @param startIndex the start index
 * @param endIndex the end index
 * @return a [BinaryString] sliced from the [BinaryString] with the given [startIndex] and [endIndex]
 */
public fun BinaryString.slice(
  startIndex: Int = 0,
  endIndex: Int = size - 1,
): BinaryString = BinaryStringSlice(
  source = this,
  startIndex = startIndex,
  endIndex = endIndex,
)

/**
 * Splits a [BinaryString] into chunks of size [size].
 *
 * @param size the size of each chunk
 * @return a [List] of [BinaryString] objects representing the chunks of the original [BinaryString]
 */
public fun BinaryString.chunked(size: Int): List<BinaryString> {
  // Example: size 10 with chunk 3 gives the bound 10 / 3 + 10 = 13 and starts 0, 3, 6, 9, 12; when
  // size divides evenly the bound is size itself. A chunk size of 0 fails on the modulo, and an
  // empty BinaryString yields an empty list.
  val indices =
    (0 until if (this.size % size == 0) {
      this.size
    } else {
      (this.size / size) + this.size
    }) step size
  return indices.mapNotNull {
    // Starts past the end are dropped here; in the example 12 goes, leaving chunks of 3, 3, 3 and
    // 1 bytes.
    if (this.size >= it) {
      // endIndex is inclusive, so the last chunk is clipped to the final byte.
      slice(startIndex = it, endIndex = minOf(it + size - 1, this.size - 1))
    } else {
      null
    }
  }
}
