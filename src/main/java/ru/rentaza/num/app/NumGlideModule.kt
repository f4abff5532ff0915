/*
 * Builds an OkHttp client from the saved network preferences and makes Glide load every GlideUrl
 * image through it.
 */
package ru.rentaza.num.app

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.Excludes
import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.utils.Prefs
import java.io.InputStream

/**
 * Excluding the library's OkHttp module keeps it from registering its own loader alongside this
 * one.
 */
@Excludes(OkHttpLibraryGlideModule::class)
class NumGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // The proxy setting wins over Quad9 DoH, and with neither enabled the custom resolver is
        // used; the preferences are read only once, when Glide first initializes.
        val client = when {
            Prefs.useProxy() -> TMDB.startWithProxy(ipv6 = Prefs.useIPv6())
            Prefs.useQuad9DoH() -> TMDB.startWithQuad9DNS(ipv6 = Prefs.useIPv6())
            else -> TMDB.startWithCustomDNS(TMDB.NumDNS())
        }
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }

    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
