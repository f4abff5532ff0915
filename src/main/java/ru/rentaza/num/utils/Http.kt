package ru.rentaza.num.utils

import android.net.Uri
import java.io.InputStream
import okhttp3.Request
import okhttp3.Response
import ru.rentaza.num.app.HttpClientManager

/**
 * One GET of [uri] through the app's HTTP client (its DNS, proxy and timeouts). After [connect],
 * [inputStream] holds the body of a successful answer, or is null with [errorMessage] set.
 */
class Http(private val uri: Uri) {
    private var response: Response? = null

    var inputStream: InputStream? = null
        private set
    var errorMessage: String? = null
        private set

    /** The body's length in bytes, or 0 when the server does not say or the request fails. */
    var size: Long = 0
        private set

    fun connect() {
        try {
            val request = Request.Builder().url(uri.toString()).build()
            val resp = HttpClientManager.getClient().newCall(request).execute()
            response = resp
            if (resp.isSuccessful) {
                size = resp.body.contentLength().coerceAtLeast(0)
                inputStream = resp.body.byteStream()
            } else {
                errorMessage = "HTTP ${resp.code}: ${resp.message}"
            }
        } catch (e: Exception) {
            errorMessage = e.message ?: e.toString()
        }
    }

    fun close() {
        response?.close()
        response = null
    }
}
