/*
 * Shows a settings panel for getting a VPN client and its profile, and runs the profile download.
 * showInfo records whether the client package is installed and calls setup, which inflates the
 * panel into flInfo and wires its buttons. The download button sets isInstall and calls
 * downloadOvpn, which locks the buttons, starts a named coroutine and posts progress to the bar on
 * the main thread. On success the file goes to openOvpn and on failure to showDownloadError, and
 * both restore the buttons. The cancel button cancels the coroutine under the shared routineName
 * and clears isInstall, which the progress callback hands back to the download.
 */
package ru.rentaza.num.activity.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Coroutines
import ru.rentaza.num.utils.Download
import ru.rentaza.num.utils.Permission
import ru.rentaza.num.utils.Utils

object InstallAntizapret {

    /**
     * Set only by showInfo; openOvpn launches the profile viewer only when it is true, so it
     * reflects the last showInfo call.
     */
    private var clientInstalled = false
    /**
     * The same name starts the download in downloadOvpn and cancels it in the cancel handler, so
     * both lookups must use this value.
     */
    private const val routineName = "AZDownload"
    /**
     * Set true before each download and false on cancel or on a failed progress update; the
     * progress callback returns it to Download.download on every update.
     */
    internal var isInstall = true

    fun showInfo(activity: Activity) {
        Permission.isReadStoragePermissionGranted(activity)
        Permission.isWriteStoragePermissionGranted(activity)

        // Checked once per showInfo, so a client installed later is not seen until showInfo runs
        // again.
        clientInstalled = Utils.isAppInstalled(activity, "de.blinkt.openvpn")

        setup(activity)


    }

    private fun setup(activity: Activity) {

        val flInfo: FrameLayout? = activity.findViewById(R.id.flInfo)
        // Old children are removed first, so repeated calls leave one copy of the panel; if flInfo
        // is absent, the lookups below find nothing and are skipped by the safe calls.
        flInfo?.let {
            flInfo.removeAllViews()
            LayoutInflater.from(flInfo.context).inflate(R.layout.settings_antizapret, flInfo, true)
        }


        // Clients
        activity.findViewById<Button>(R.id.btnInstallVPNApk)?.apply {
            // The button stays active when the client is present; only the info text changes.
            if (clientInstalled)
                activity.findViewById<TextView>(R.id.tvInstallInfo)?.setText(R.string.already_install)
            requestFocus()
            setOnClickListener {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=de.blinkt.openvpn")
                )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
        }

        // Buttons
        activity.findViewById<Button>(R.id.btnDownloadOvpn)?.apply {
            setOnClickListener {
                isInstall = true
                downloadOvpn(activity)
            }
        }
        // Hidden until downloadOvpn shows it, so cancel is reachable only while a download is
        // running.
        activity.findViewById<Button>(R.id.btnCancel)?.apply {
            visibility = View.GONE
            setOnClickListener {
                Handler(Looper.getMainLooper()).post {
                    Coroutines.cancel(routineName)
                    isInstall = false
                }
            }
        }
    }

    internal fun openOvpn(activity: Activity, ovpnFile: File) {
        // Posted to the main looper so the view changes run on the UI thread, whatever thread
        // calls this.
        Handler(Looper.getMainLooper()).post {
            try {
                val pb = activity.findViewById<ProgressBar>(R.id.pbUpdate)
                if (pb != null) {
                    pb.visibility = View.GONE
                    pb.isIndeterminate = true
                }
                activity.findViewById<Button>(R.id.btnDownloadOvpn).isEnabled = true
                activity.findViewById<Button>(R.id.btnCancel).visibility = View.GONE

                val intent = Intent(Intent.ACTION_VIEW)
                // Below API 24 a plain file URI is used. From API 24 on, a content URI from the
                // FileProvider authority is used with a read grant, because passing a file URI to
                // another app throws there.
                val ovpnUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri.fromFile(ovpnFile)
                } else {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    FileProvider.getUriForFile(
                        App.context,
                        "ru.rentaza.num.provider",
                        ovpnFile
                    )
                }
                intent.setDataAndType(ovpnUri, "application/x-openvpn-profile")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val packMan = activity.packageManager
                val resInfo = packMan.queryIntentActivities(intent, 0)
                // The viewer starts only when some activity handles the intent and the client was
                // seen as installed; otherwise only the toast reports the saved file.
                if (resInfo.isNotEmpty() && clientInstalled)
                    activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun downloadOvpn(activity: Activity) {

        // Disabled before the launch so a second tap cannot start another download under the same
        // routine name.
        activity.findViewById<Button>(R.id.btnDownloadOvpn).isEnabled = false
        activity.findViewById<Button>(R.id.btnCancel).visibility = View.VISIBLE
        activity.findViewById<ProgressBar>(R.id.pbUpdate)?.apply {
            visibility = View.VISIBLE
            isIndeterminate = true
        }
        activity.findViewById<TextView>(R.id.tvUpdateInfo)?.apply {
            setText(R.string.loading)
        }

        val files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Every download targets this same fixed path in the public Downloads folder.
        val ovpnFile = File(files, "antizapret-tcp.ovpn")

        Coroutines.launch(routineName) {
            try {
                // Download ovpn file from server
                Download.download("https://antizapret.prostovpn.org/antizapret-tcp.ovpn", ovpnFile, {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        try {
                            activity.findViewById<ProgressBar>(R.id.pbUpdate)?.apply {
                                isIndeterminate = false
                                // The animated setProgress overload exists only from API 24.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    setProgress(it, true)
                                else
                                    setProgress(it)
                            }
                        } catch (e: Exception) {
                            // A failed UI update, for example when the views are gone, clears
                            // isInstall, which the next callback returns.
                            isInstall = false
                        }
                    }
                    isInstall
                })

                // Reached only when download returns without throwing.
                try {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        try {
                            activity.findViewById<TextView>(R.id.tvUpdateInfo).text = ""
                            App.toast(App.context.getString(R.string.downloaded_ovpn) + ": " + ovpnFile.path, true)
                            openOvpn(activity, ovpnFile)
                        } catch ( e: Exception ) {

                        }
                    }
                } catch (e: Exception) {
                    showDownloadError(e, activity)
                }
            } catch ( e: Exception ) {
                // Exceptions from the download end up here and are shown in tvUpdateInfo.
                showDownloadError(e, activity)
            }
        }
    }

    private fun showDownloadError(e: Exception, activity: Activity) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            try {
                val err =
                    "Error download ovpn file: " + (e.message ?: "unknown")
                activity.findViewById<TextView>(R.id.tvUpdateInfo).text = err
                // The download may be tried again.
                activity.findViewById<ProgressBar>(R.id.pbUpdate)?.visibility = View.GONE
                activity.findViewById<Button>(R.id.btnDownloadOvpn).isEnabled = true
                activity.findViewById<Button>(R.id.btnCancel).visibility = View.GONE
            } catch ( e: Exception ) {

            }
        }
    }

}
