/*
 * Fetches a JSON list of releases, caches it, and records the first entry whose versionInt is
 * above this build's code as the pending update. The cached list and the pending version are set
 * only by check. getVersion and installNewVersion call check first when no update is known yet,
 * and getOverview renders the cached list. installNewVersion downloads the pending APK into the
 * app's external files directory and hands it to the system installer. Below Android N it passes a
 * file URI; from N on it passes a FileProvider content URI.
 */
package ru.rentaza.num.updater

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Spanned
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.charset.Charset
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.updater.model.Version
import ru.rentaza.num.updater.model.Versions
import ru.rentaza.num.utils.Http
import ru.rentaza.num.utils.Utils

object Updater {
    /**
     * The TypeToken keeps the generic List<Version> type, so Gson builds Version objects instead
     * of untyped maps.
     */
    private val versionsType = object : TypeToken<List<Version>>() {}.type

    private var versions: Versions? = null
    private var newVersion: Version? = null

    /**
     * Lock object for downloadApk, so two installs never write the same file at once.
     */
    private val download = Any()

    /**
     * Returns true only when a newer entry is found; network, read and parse failures are logged
     * and give false, as does an empty list.
     */
    fun check(): Boolean {
        try {
            val url = Uri.parse("https://releases.updates.example/num/version.json")
            val http = Http(url)
            val strJson = try {
                http.connect()
                // A null stream returns false, and the finally block still closes the connection.
                http.inputStream?.bufferedReader(Charset.defaultCharset())?.readText() ?: return false
            } finally {
                http.close()
            }

            val versions = try {
                // Gson returns null for empty input, which falls through to return false, as a
                // parse exception does.
                Gson().fromJson(strJson, versionsType) as List<Version>?
            } catch (e: Exception) {
                Utils.debugLog("Updater", "parse failed: $e")
                null
            } ?: return false

            // The whole list is cached even when nothing is newer, so getOverview can still show
            // every release.
            this.versions = Versions().apply { addAll(versions) }

            // 154 is the version code of this build
            for (ver in versions) {
                // The first match in list order wins, not the highest; for entries 150, 170, 160
                // this picks 170, and for 150, 160, 170 it picks 160.
                if (ver.versionInt > 154) {
                    newVersion = ver
                    return true
                }
            }
        } catch (e: Exception) {
            Utils.debugLog("Updater", "check failed: $e")
        }
        return false
    }

    fun getVersion(): String {
        if (newVersion == null)
            check()
        return newVersion?.version ?: ""
    }

    fun getOverview(): Spanned {
        // Each entry becomes its version plus its description in italics, with newlines turned
        // into breaks; newer entries are bold white. With no cache the text is empty.
        var res = versions?.fold("") { acc, ver ->
            if (ver.versionInt > 154)
                acc + "<font color='white'><b>${ver.version}</b></font> <br>" + "<i>${ver.desc.replace("\n", "<br>")}</i><br><br>"
            else
                acc + "${ver.version}<br>" + "<i>${ver.desc.replace("\n", "<br>")}</i><br><br>"
        } ?: ""
        return HtmlCompat.fromHtml(res.trim(), HtmlCompat.FROM_HTML_MODE_LEGACY)

    }

    private fun downloadApk(apk: File, progress: ((Int) -> (Unit))?) {
        synchronized(download) {
            if (newVersion == null)
                return
            if (apk.exists())
                apk.delete()
            val url = Uri.parse(newVersion!!.link)
            val http = Http(url)
            http.connect()
            http.inputStream.use { iss ->
                apk.outputStream().use { oss ->
                    var len: Int
                    val buf = ByteArray(0xffff)
                    var total: Long = 0
                    // Adding 1 keeps the divisor above zero when the size is unknown or zero; for
                    // 999 bytes the divisor is 1000, so 500 bytes read reports 50.
                    val size: Long = http.size + 1
                    if (progress != null) {
                        // Progress is reported after every read, including the final read with no
                        // data, which ends the loop before any write.
                        while (true) {
                            // A null stream counts as no data, so the loop ends at once.
                            len = iss?.read(buf) ?: 0
                            total += len
                            val prc = 100 * total / size
                            progress(prc.toInt())
                            if (len <= 0) {
                                oss.flush()
                                break
                            }
                            oss.write(buf, 0, len)
                        }
                        oss.flush()
                    } else {
                        iss?.copyTo(oss)
                        oss.flush()
                    }
                }
            }
            http.close()
        }
    }

    /**
     * Runs the check and the download on the calling thread, and returns silently when no update
     * exists.
     */
    fun installNewVersion(progress: ((Int) -> Unit)?) {
        if (newVersion == null)
            check()
        if (newVersion == null)
            return

        val apk = File(App.context.getExternalFilesDir(null), "NUM.apk")
        apk.mkdirs()
        apk.deleteOnExit()

        downloadApk(apk, progress)

        // From Android N on, a file URI may not be shared with another app, so a FileProvider
        // content URI with a read grant is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val apkURI = Uri.fromFile(apk)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(apkURI, "application/vnd.android.package-archive")
            // When no app can open the package, a toast is shown instead.
            if (intent.resolveActivity(App.context.packageManager) != null)
                App.context.startActivity(intent)
            else {
                App.toast(R.string.error_app_not_found)
            }
        } else {
            // The authority must match a FileProvider registered for this app, or getUriForFile
            // throws.
            val apkURI = FileProvider.getUriForFile(App.context, "ru.rentaza.num.provider", apk)
            val intent = Intent(Intent.ACTION_VIEW, apkURI)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (intent.resolveActivity(App.context.packageManager) != null)
                App.context.startActivity(intent)
            else {
                App.toast(R.string.error_app_not_found)
            }
        }
    }
}
