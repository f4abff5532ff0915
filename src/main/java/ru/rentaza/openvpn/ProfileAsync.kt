package ru.rentaza.openvpn

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ProfileManager
import java.io.File
import kotlin.concurrent.thread
import ru.rentaza.num.utils.Http

/**
 * Loads the OpenVPN profile at [url] (kept in a cache file once read) into the VPN engine under the
 * device's name, and tells [listener] on the main thread how it went.
 */
class ProfileAsync(
    private val context: Context,
    private val listener: OnProfileLoadListener,
    private val url: String
) {
    interface OnProfileLoadListener {
        fun onProfileLoadSuccess()
        fun onProfileLoadFailed(msg: String?)
    }

    @Volatile
    var isCancelled = false
        private set

    fun cancel(mayInterrupt: Boolean) {
        isCancelled = true
    }

    fun execute() {
        thread(name = "ProfileAsync") {
            val result = runCatching { load() }
            if (isCancelled) return@thread
            Handler(Looper.getMainLooper()).post {
                result.fold(
                    onSuccess = { listener.onProfileLoadSuccess() },
                    onFailure = { listener.onProfileLoadFailed(it.message) }
                )
            }
        }
    }

    private fun load() {
        val cache = cacheFile(context)
        val config = if (cache.exists()) cache.readText() else {
            val http = Http(Uri.parse(url))
            try {
                http.connect()
                val text = http.inputStream?.bufferedReader()?.readText() ?: throw IllegalStateException(http.errorMessage)
                text.also { cache.writeText(it) }
            } finally {
                http.close()
            }
        }
        require(config.lineSequence().any { it.trim().startsWith("remote ") }) { "Not an OpenVPN profile" }
        ProfileManager.getInstance(context).addProfile(VpnProfile(Build.MODEL).also { it.config = config })
    }

    companion object {
        private fun cacheFile(context: Context) = File(context.filesDir, "profile.ovpn")

        /** Forgets the loaded profile, so the next load fetches it again. */
        fun clearProfileCache(context: Context) {
            cacheFile(context).delete()
        }
    }
}
