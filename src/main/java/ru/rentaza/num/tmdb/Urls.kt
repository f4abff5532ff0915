package ru.rentaza.num.tmdb

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rentaza.num.utils.Prefs

/**
 * The hosts the app reaches TMDB through: the API and the image host, each the direct one or the
 * app's alternative, as the settings pick (Prefs.numTMDBApiHost / numTMDBImgHost, -1 or 0 for the
 * direct host).
 */
object Urls {
    private val apiHosts = listOf("api.themoviedb.org", "metadata-proxy.example")
    private val imageHosts = listOf("image.tmdb.org", "imagetmdb.com")

    @Volatile
    var apiHost: String = apiHosts[0]
        private set

    @Volatile
    var imageHost: String = imageHosts[0]
        private set

    suspend fun refresh() = withContext(Dispatchers.IO) {
        apiHost = apiHosts[Prefs.numTMDBApiHost.coerceIn(0, apiHosts.lastIndex)]
        imageHost = imageHosts[Prefs.numTMDBImgHost.coerceIn(0, imageHosts.lastIndex)]
    }

    /** The API address of [path], such as "movie/550", ready for query parameters. */
    fun getTMDBApiUrl(path: String): Uri.Builder = Uri.Builder()
        .scheme("https")
        .authority(apiHost)
        .appendEncodedPath("3")
        .appendEncodedPath(path.trimStart('/'))

    /** An image address on TMDB's own host moved to the image host in use. */
    fun replaceOrigImg(url: String): String = url.replace("://${imageHosts[0]}/", "://$imageHost/")
}
