/*
 * Registers a Glide model loader that turns every GlideUrl into a stream load through
 * CustomOkHttpStreamFetcher, built with HttpClientManager.imageClient. Glide calls Factory.build
 * to get a loader, then calls buildLoadData once for each request.
 */
package ru.rentaza.num.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import java.io.InputStream

import ru.rentaza.num.app.CustomOkHttpStreamFetcher
import ru.rentaza.num.app.HttpClientManager

class CustomOkHttpUrlLoader : ModelLoader<GlideUrl, InputStream> {

    /**
     * Returning true accepts every GlideUrl, whatever its address or headers.
     */
    override fun handles(model: GlideUrl): Boolean {
        return true
    }

    override fun buildLoadData(
        model: GlideUrl,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        // The model itself serves as the source key, and width, height and options do not affect
        // the fetch.
        return ModelLoader.LoadData(model, CustomOkHttpStreamFetcher(HttpClientManager.imageClient, model))
    }

    class Factory : ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Each call builds a fresh loader that holds no state, so teardown has nothing to release.
         */
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            return CustomOkHttpUrlLoader()
        }

        override fun teardown() {
            // No-op
        }
    }
}
