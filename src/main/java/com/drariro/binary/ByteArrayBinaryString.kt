/*
 * Holds bytes in an array, copied only when defensiveCopy is true, and compares or hashes by array
 * content, falling back to the parent's byte-by-byte check for other kinds.
 */
package com.drariro.binary

/**
 * A [BinaryString] backed by a byte array, optionally copied on construction.
 */
public class ByteArrayBinaryString(
  data: ByteArray,
  defensiveCopy: Boolean,
) : BinaryString() {

  /**
   * Without a copy, later writes to the caller's array show through here.
   */
  private val data = if (defensiveCopy) {
    data.copyOf()
  } else data

  override val size: Int = data.size

  override fun get(index: Int): Byte = data[index]

  public override val utf8: String by lazy {
    this.data.decodeToString()
  }

  override fun equals(other: Any?): Boolean {
    if (other !is ByteArrayBinaryString) return super.equals(other)
    return other.data.contentEquals(data)
  }

  override fun hashCode(): Int {
    if (cachedHashCode == 0) cachedHashCode = data.contentHashCode()
    return cachedHashCode
  }
}
