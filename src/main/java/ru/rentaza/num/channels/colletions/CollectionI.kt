/*
 * Base for collection sources: subclasses supply getCollections, while getPage downloads a URL's
 * body as text and closes the connection whether reading succeeds or throws.
 */
package ru.rentaza.num.channels.colletions

import android.net.Uri
import java.io.IOException
import java.nio.charset.Charset
import ru.rentaza.num.channels.colletions.model_collections.Collections
import ru.rentaza.num.utils.Http

abstract class CollectionI {
    fun getPage(url: String): String {
        val oHttp = Http(Uri.parse(url))
        try {
            oHttp.connect()
            val stream = oHttp.inputStream
            if (stream != null) {
                return stream.bufferedReader(Charset.defaultCharset()).readText()
            } else {
                // No stream means the connection failed, so its error message is thrown as an
                // IOException.
                throw IOException(oHttp.errorMessage)
            }
        } finally {
            oHttp.close()
        }
    }

    abstract fun getCollections(): Collections
}
