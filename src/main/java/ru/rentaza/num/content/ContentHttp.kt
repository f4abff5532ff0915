/*
 * Downloads pages from the content server through Cache and parses them into release and
 * collection models. readPage reads plain text from mainHost. readPageZipped reads a gzip body
 * from Prefs.dataSourceLink, or from mainHost when that link is blank, and decodes it as UTF-8.
 * Both block the caller until the read ends, print any exception and then give an empty string,
 * which is also used when Cache.get returns null.
 */
package ru.rentaza.num.content

import android.net.Uri
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.rentaza.num.app.mainHost
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.content.colletions.model_collections.Collections
import ru.rentaza.num.content.releases.ReleaseID
import ru.rentaza.num.utils.Http
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

open class ContentHttp {

    /**
     * The body is decoded with the platform default charset, unlike readPageZipped, which forces
     * UTF-8.
     */
    fun readPage(path: String, cache: Long): String =
            Cache.get(path, cache) {
                var res = ""
                try {
                    // runBlocking waits for the IO work, so the calling thread blocks until the
                    // whole body is read.
                    runBlocking(Dispatchers.IO) {
                        val uri = Uri.parse(mainHost + path)
                        val http = Http(uri)
                        try {
                            http.connect()
                            val inputStream = http.inputStream
                            if (inputStream != null)
                                res = inputStream.bufferedReader(Charset.defaultCharset()).readText()
                            else
                                throw IOException(http.errorMessage)
                        } finally {
                            // The finally block closes the connection even when the read fails or
                            // the stream is null.
                            http.close()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@get res
            } ?: ""

    private fun readPageZipped(path: String, cache: Long): String =
            Cache.get(path, cache) {
                var res = ""
                try {
                    // An empty or whitespace-only link falls back to mainHost.
                    var source = Prefs.dataSourceLink
                    if (source.isBlank())
                        source = mainHost
                    runBlocking(Dispatchers.IO) {
                        val uri = Uri.parse(source + path)
                        val http = Http(uri)
                        try {
                            http.connect()
                            val inputStream = http.inputStream
                            if (inputStream == null)
                                throw IOException(http.errorMessage)

                            // The body must be gzip; any other body makes GZIPInputStream throw,
                            // so the result stays "".
                            val unzipped = GZIPInputStream(inputStream)
                            res = unzipped.bufferedReader(Charset.forName("UTF8")).readText()
                        } finally {
                            http.close()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@get res
            } ?: ""

    fun getReleases(path: String): ReleaseID? {
        val pageData = readPageZipped(path, Cache.ReleasesTimeCache)
        return Utils.getJson(pageData, ReleaseID::class.java)
    }

    fun getCollection(path: String): Collections? {
        val pageData = readPageZipped(path, Cache.CollectsTimeCache) // кеш на 24 часа
        val json = Utils.getJson(pageData, Collections::class.java)
        //Полный адрес постера
        val srvLink = if (Prefs.dataSourceLink.isNotBlank())
            Prefs.dataSourceLink
        else
            mainHost

        json?.forEach {
            // For example, "public/img/a.jpg" becomes "/img/a.jpg", which then gets srvLink
            // prepended.
            it.poster_path = it.poster_path.replace("public", "")
            // Only paths starting with "/" are prefixed, so full URLs stay unchanged.
            if (!it.poster_path.isNullOrBlank() && it.poster_path.startsWith("/"))
                it.poster_path = srvLink + it.poster_path
        }

        return json
    }
}
