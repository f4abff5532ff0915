package com.drariro.binary

/**
 * A [BinaryString] that is backed by a slice of another [BinaryString].
 *
 * @param source the source [BinaryString]
 * @param startIndex the start index of the slice
 * @param endIndex the end index of the slice
 */
public class BinaryStringSlice(
  private val source: BinaryString,
  private val startIndex: Int,
  private val endIndex: Int,
) : BinaryString() {
  /**
   * A slice always holds at least one byte, since endIndex is inclusive and may not be below
   * startIndex; slicing an empty source fails here.
   */
  init {
    require(startIndex >= 0) { "startIndex shouldn't be negative but was $startIndex" }
    require(startIndex <= endIndex) { "endIndex should not be less than startIndex" }
    require(endIndex < source.size) { "endIndex $endIndex is out of bounds" }
  }

  override val size: Int = endIndex - startIndex + 1

  override fun get(index: Int): Byte {
    require(index >= 0) { "index must not be negative but was $index" }
    require(index < size) { "index $index is out of bounds [0, $size)" }
    // Example: a slice from 2 to 5 has size 4, and get(0) reads source[2].
    return source[index + startIndex]
  }
}
