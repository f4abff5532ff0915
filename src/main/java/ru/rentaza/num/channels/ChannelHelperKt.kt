@file:JvmName("ChannelHelperKt")

package ru.rentaza.num.channels

import androidx.tvprovider.media.tv.Channel
import java.nio.charset.Charset

/**
 * Decoded with the platform default charset; channels without provider data get "fake<id>".
 */
val Channel.data: String
    get() {
        return this.internalProviderDataByteArray?.run {
            String(this, Charset.defaultCharset())
        } ?: "fake${this.id}"
    }
