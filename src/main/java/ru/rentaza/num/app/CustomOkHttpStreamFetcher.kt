/*
 * Streams an image's bytes to Glide over OkHttp. loadData blocks on a synchronous call built from
 * the GlideUrl and hands the open body stream to the callback. The response and stream stay in
 * fields so cleanup can close them after Glide has read the data.
 */
package ru.rentaza.num.app

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream

class CustomOkHttpStreamFetcher(private val client: OkHttpClient, private val url: GlideUrl) :
    DataFetcher<InputStream> {

    private var response: Response? = null
    private var stream: InputStream? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            val request = Request.Builder()
                .url(url.toStringUrl())
                .apply {
                    // Headers carried by the GlideUrl are copied onto the request.
                    url.headers.forEach { (key, value) ->
                        addHeader(key, value)
                    }
                }
                .build()

            response = client.newCall(request).execute()

            // A non-2xx status becomes an IOException, so it reaches onLoadFailed below.
            if (!response!!.isSuccessful) {
                throw IOException("Request failed with code: ${response?.code}")
            }

            stream = response!!.body?.byteStream()
            // With a null body, neither callback is invoked.
            stream?.let { callback.onDataReady(it) }
        } catch (e: IOException) {
            callback.onLoadFailed(e)
        }
    }

    override fun cleanup() {
        try {
            stream?.close()
        } catch (e: IOException) {
            // Ignored
        }
        response?.close()
    }

    override fun cancel() {

    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource = DataSource.REMOTE
}
