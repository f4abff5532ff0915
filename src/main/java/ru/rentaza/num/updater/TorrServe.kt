/*
 * Fetches a JSON release description and caches the version code, version name and APK link in the
 * object's fields, then downloads the APK and opens the system installer. check fills the fields,
 * and getLink, getVersion and installTorrServe call it lazily while their field is still null.
 * downloadApk streams the file under a lock and reports percent progress through a suspend
 * callback that can cancel. installTorrServe picks a file URI or a FileProvider URI by SDK level
 * before starting the install activity.
 */
package ru.rentaza.num.updater

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Http

object TorrServe {
    private var apkLink: String? = null
    private var release: String? = null
    private var vcode: String? = null
    /**
     * Lock object; downloadApk synchronizes on it so concurrent downloads run one after another.
     */
    private val download = Any()

    /**
     * Returns true only when the first element of the JSON array yields all three strings. Any
     * exception, including an empty array or missing key, is printed and gives false, and fields
     * set before the failure keep their new values.
     */
    fun check(): Boolean {
        try {
            val uri = Uri.parse("https://releases.example/torr/apk_release.json")
            val http = Http(uri)
            val body = try {
                http.connect()
                http.inputStream?.bufferedReader(Charset.defaultCharset())?.readText()
            } finally {
                // Closes the connection even when connect or read throws; the exception then
                // reaches the outer catch.
                http.close()
            }
            if (body == null)
                return false
            val ar = JSONArray(body)
            val obj = ar.getJSONObject(0)
            vcode = obj.getString("versionInt")
            release = obj.getString("version")
            apkLink = obj.getString("link")
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * If check fails, apkLink stays null and the empty string is returned.
     */
    fun getLink(): String {
        if (apkLink == null)
            check()
        App.toast("Link: $apkLink", true)
        return apkLink ?: ""
    }

    fun getVersion(): String {
        if (release == null)
            check()
        App.toast("Version: $release", true)
        return release ?: ""
    }

    // onProgress returning false cancels the download
    private fun downloadApk(file: File, onProgress: (suspend (Int) -> Boolean)?): Boolean {
        // Stays true unless the callback cancels; when release is null nothing is downloaded and
        // true is still returned.
        var res = true
        synchronized(download) {
            if (release != null) {
                file.apply {
                    if (exists())
                        delete()
                }
                // Uses the link cached by check.
                val uri = Uri.parse(apkLink)
                val http = Http(uri)
                http.connect()

                http.inputStream.use { inputStream ->
                    FileOutputStream(file).use { fileOutputStream ->

                        val contentLength = http.size
                        if (onProgress == null) {
                            inputStream?.copyTo(fileOutputStream)
                        } else {
                            val buffer = ByteArray(65535)
                            var bufferLength: Int
                            var total = 0L
                            runBlocking {
                                while (true) {
                                    // A null stream reads as 0, which ends the loop after one
                                    // callback.
                                    bufferLength = inputStream?.read(buffer) ?: 0
                                    total += bufferLength
                                    // The +1 avoids division by zero; e.g. total 500 with
                                    // contentLength 999 gives 50000 / 1000 = 50.
                                    val progress = ((total * 100) / (contentLength + 1)).toInt()
                                    // The callback runs before the end check, so it also sees the
                                    // final read; returning false stops the loop and leaves a
                                    // partial file.
                                    if (!onProgress(progress)) {
                                        res = false
                                        break
                                    }
                                    if (bufferLength <= 0)
                                        break
                                    fileOutputStream.write(buffer, 0, bufferLength)
                                }
                            }
                        }
                        fileOutputStream.flush()
                        fileOutputStream.close()
                    }
                }
                http.close()
            }
        }
        return res
    }

    /**
     * Does nothing when release info cannot be loaded; installs only when the download was not
     * cancelled.
     */
    fun installTorrServe(onProgress: (suspend (Int) -> Boolean)?) {
        if (release == null)
            if (!check())
                return
        if (release == null)
            return

        val destApk = File(App.getContext().getExternalFilesDir(null), "TorrServe.apk")
        destApk.mkdirs()
        destApk.deleteOnExit()

        if (downloadApk(destApk, onProgress)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val uri = Uri.fromFile(destApk)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This MIME type routes the intent to the package installer.
                intent.setDataAndType(uri, "application/vnd.android.package-archive")

                // No app can handle the intent, so a toast is shown instead.
                if (intent.resolveActivity(App.getContext().packageManager) != null)
                    App.getContext().startActivity(intent)
                else
                    App.toast(R.string.error_app_not_found, true)
            } else {
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws.
                val apkURI = FileProvider.getUriForFile(App.getContext(), "ru.rentaza.num.provider", destApk)
                val intent = Intent(Intent.ACTION_VIEW, apkURI)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                if (intent.resolveActivity(App.getContext().packageManager) != null)
                    App.getContext().startActivity(intent)
                else
                    App.toast(R.string.error_app_not_found, true)
            }
        }
    }
}
