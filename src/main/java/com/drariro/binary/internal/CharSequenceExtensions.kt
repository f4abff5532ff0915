/*
 * Destructures a CharSequence into up to four chars; the third and fourth are null when absent.
 */
package com.drariro.binary.internal

operator fun CharSequence.component1(): Char { return this[0] }
operator fun CharSequence.component2(): Char { return this[1] }
operator fun CharSequence.component3(): Char? { return getOrNull(2) }
operator fun CharSequence.component4(): Char? { return getOrNull(3) }
