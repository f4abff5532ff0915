package com.drariro.binary.internal

/** The lowercase hex digit set in ASCII order.  */

const val HEX_DIGIT_CHARS = "0123456789abcdef"

/** The Base 64 character set.  */
const val BASE_64_DIGIT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
