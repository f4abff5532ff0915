package com.drariro.binary

import com.drariro.binary.internal.decodeBase64
import com.drariro.binary.internal.decodeHex
import com.drariro.binary.internal.encodeHex
import com.drariro.binary.internal.encodeToBase64
import com.drariro.binary.internal.sha1HashDigest
import java.io.IOException

/**
 * An immutable representation of a sequence of bytes.
 * [BinaryString] is designed to handle immutable underlying data.
 */
public sealed class BinaryString : Iterable<Byte> {
  /**
   * Reads through [get], so it works for every subclass; next() past the end throws whatever [get]
   * throws for an out-of-range index.
   */
  public override fun iterator(): Iterator<Byte> = object : Iterator<Byte> {
    private var currentIndex = 0

    override fun hasNext(): Boolean = currentIndex < size

    override fun next(): Byte = get(currentIndex++)
  }

  /**
   * Retrieves the size of the [BinaryString]
   *
   * @return the number of bytes in the [BinaryString]
   */
  public abstract val size: Int

  /**
   * Retrieves the byte at the specified [index] in the [BinaryString].
   *
   * @param index The index of the byte to retrieve. Must be within the range of 0 to [size] - 1.
   * @return The byte at the specified [index].
   * @throws IndexOutOfBoundsException or IllegalArgumentException if the [index] is out of bounds.
   */
  public abstract operator fun get(index: Int): Byte

  /**
   * Copies the contents of this [BinaryString] to a byte array.
   *
   * @return A byte array containing the contents of this [BinaryString].
   */
  public fun toByteArray(): ByteArray {
    // Always a fresh array, so callers may modify it without affecting this instance.
    val out = ByteArray(size)
    (0 until size).forEach { index -> out[index] = get(index) }
    return out
  }

  /**
   * Retrieves the hexadecimal representation of the [BinaryString].
   *
   * @return the hexadecimal representation of the [BinaryString]
   */
  public val hex: String by lazy {
    // Computed once and cached, which relies on the bytes never changing after construction.
    encodeHex()
  }

  /**
   * Retrieves the Base64 representation of the [BinaryString].
   *
   * @return The Base64 representation of the [BinaryString].
   */
  public val base64: String by lazy {
    encodeToBase64()
  }

  /**
   * Retrieves the UTF-8 representation of the [BinaryString].
   * UTF-8 is a character encoding capable of encoding all possible characters, or code points,
   * defined by Unicode and is backward-compatible with ASCII. For characters with code
   * points U+0000 to U+007F, the UTF-8 representation is identical to the ASCII representation.
   *
   * @return the UTF-8 representation of the [BinaryString]
   */
  public open val utf8: String by lazy {
    toByteArray().decodeToString()
  }

  public val md5: String by lazy {
    TODO()
  }

  /**
   * Retrieves the SHA-1 hash digest of the [BinaryString] as a [BinaryString].
   *
   * @return The SHA-1 hash digest of the [BinaryString].
   */
  public val sha1: BinaryString by lazy {
    sha1HashDigest()
  }

  public val sha256: String by lazy {
    TODO()
  }

  public val sha512: String by lazy {
    TODO()
  }

  /**
   * Zero doubles as "not yet computed", so content whose hash is 0 is rehashed on every call.
   */
  protected var cachedHashCode: Int = 0

  /**
   * Checks if the [BinaryString] is equal to another [BinaryString].
   *
   * @param other the object to compare with
   * @return true if the objects are equal, false otherwise
   */
  public override fun equals(other: Any?): Boolean {
    if (other !is BinaryString) return false
    if (this.size != other.size) return false

    // Compares byte by byte across any subclasses, so a slice equals an array-backed instance with
    // the same content.
    forEachIndexed { index, byte -> if (byte != other[index]) return false }

    return true
  }

  public override fun hashCode(): Int {
    if (cachedHashCode == 0)
      // Uses the same content hash as ByteArrayBinaryString, so equal instances of different
      // subclasses get equal hash codes.
      cachedHashCode = toByteArray().contentHashCode()
    return cachedHashCode
  }

  public companion object {
    /**
     * Empty [BinaryString].
     */
    public val EMPTY: BinaryString = ByteArray(0).asBinaryString(defensiveCopy = false)

    /**
     * Creates a [BinaryString] from a hexadecimal string representation.
     *
     * @param hex the hexadecimal string representation of the [BinaryString]
     * @return the [BinaryString] converted from the hexadecimal string representation
     */
    public fun fromHexString(hex: String): BinaryString = hex.decodeHex()

    /**
     * Retrieves a [BinaryString] instance from the given base64-encoded string.
     *
     * @param base64 The base64-encoded string to be converted to a [BinaryString].
     * @return a [BinaryString] instance representing the given base64-encoded string.
     */
    @Throws(IOException::class)
    public fun fromBase64(base64: String): BinaryString = base64.decodeBase64()
  }
}
