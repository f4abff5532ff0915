/*
 * Plugs CustomOkHttpStreamFetcher into Glide for GlideUrl models: the Factory builds a loader
 * around one OkHttpClient, and the loader creates a new fetcher for each load.
 */
package ru.rentaza.num.app

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import okhttp3.OkHttpClient
import java.io.InputStream

class CustomOkHttpUrlLoader(
    private val client: OkHttpClient,
) : ModelLoader<GlideUrl, InputStream> {

    override fun handles(model: GlideUrl): Boolean = true

    override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options)
    : ModelLoader.LoadData<InputStream> =
        ModelLoader.LoadData(model, CustomOkHttpStreamFetcher(client, model))

    class Factory(private var client: OkHttpClient? = null) :
        ModelLoaderFactory<GlideUrl, InputStream> {

        fun setClient(client: OkHttpClient): Factory {
            this.client = client
            return this
        }

        // If no client was given through the constructor or setClient, each build creates a fresh
        // OkHttpClient.
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> =
            CustomOkHttpUrlLoader(client ?: OkHttpClient())

        override fun teardown() {

        }
    }
}
