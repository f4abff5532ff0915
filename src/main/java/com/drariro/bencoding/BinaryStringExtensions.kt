package com.drariro.bencoding

import com.drariro.binary.BinaryString

/** Parses bencoded data from this [BinaryString]. */
fun BinaryString.decode(): BencodedData = Decoder(this).decode()
