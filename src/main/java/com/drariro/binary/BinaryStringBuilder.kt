package com.drariro.binary

/**
 * A mutable representation of a sequence of bytes.
 */
public class BinaryStringBuilder {
  /**
   * build() copies these bytes into a new array that nothing else holds, so the builder stays
   * usable afterwards and needs no defensive copy.
   */
  private val bytes = mutableListOf<Byte>()

  /**
   * Appends a sequence of bytes to the [BinaryStringBuilder].
   *
   * @param bytes the sequence of bytes to be appended
   */
  public fun append(vararg bytes: Byte) {
    this.bytes += bytes.toList()
  }

  /**
   * Appends the bytes from a [BinaryString] to the end of the [BinaryStringBuilder].
   *
   * @param binary The [BinaryString] whose bytes will be appended to the [BinaryStringBuilder].
   */
  public fun append(binary: BinaryString) {
    binary.forEach {
      bytes += it
    }
  }

  /**
   * Appends a string to the [BinaryStringBuilder].
   *
   * @param string the string to be appended
   */
  public fun append(string: String) {
    // Strings are appended as their UTF-8 bytes.
    bytes += string.encodeToByteArray().toList()
  }

  /**
   * Builds the [BinaryString] using the bytes added to the [BinaryStringBuilder].
   *
   * @return the [BinaryString] built from the added bytes
   */
  public fun build(): BinaryString = bytes.toByteArray().asBinaryString(defensiveCopy = false)
}
