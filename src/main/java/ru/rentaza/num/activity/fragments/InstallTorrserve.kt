/*
 * Shows a panel that offers to install TorrServe, then runs the download and install as a named
 * background routine while mirroring its progress into the panel. showInfo records whether the
 * package is already present and wires the panel's buttons: the install button starts install, and
 * the cancel button stops the routine by its name. The shared isInstall flag is what the
 * installer's progress callback returns, so clearing it from the cancel button or after a failed
 * progress update tells the installer to stop. View changes from the routine are posted to the
 * main looper, and the final one restores the buttons and hides the progress bar.
 */
package ru.rentaza.num.activity.fragments

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import ru.rentaza.num.R
import ru.rentaza.num.updater.TorrServe
import ru.rentaza.num.utils.Coroutines
import ru.rentaza.num.utils.Permission
import ru.rentaza.num.utils.Utils

object InstallTorrserve {

    /**
     * The same key launches the routine in install and cancels it from the cancel button, so both
     * must use this value.
     */
    private val routineName = "TorrserveInstall"

    private var torrserveInstalled = false

    fun showInfo(activity: Activity) {
        Permission.isReadStoragePermissionGranted(activity)
        Permission.isWriteStoragePermissionGranted(activity)
        // This only changes the info text in setup; installation is still offered when the package
        // is present.
        torrserveInstalled = Utils.isAppInstalled(activity, "ru.rentaza.torrserve")
        setup(activity)
    }

    private fun setup(activity: Activity) {
        activity.findViewById<FrameLayout?>(R.id.flInfo)?.let { fl ->
            fl.removeAllViews()
            LayoutInflater.from(fl.context).inflate(R.layout.settings_torrents, fl, true)
        }
        activity.findViewById<Button?>(R.id.btnInstall)?.let { btn ->
            if (torrserveInstalled)
                activity.findViewById<TextView?>(R.id.tvInstallInfo)?.let { tv -> tv.setText(R.string.already_install) }

            btn.requestFocus()
            btn.setOnClickListener {
                // Raises the flag before each start, since an earlier cancel or progress failure
                // may have left it false.
                isInstall = true
                install(activity)
            }
        }

        // Hidden until install shows it; the click is posted to the main looper so the cancel and
        // the flag change run on the UI thread.
        activity.findViewById<Button?>(R.id.btnCancel)?.let { btn ->
            btn.visibility = View.GONE
            btn.setOnClickListener {
                Handler(Looper.getMainLooper()).post {
                    Coroutines.cancel(routineName)
                    isInstall = false
                }
            }
        }
    }

    /**
     * Read by the progress callback on each report, where false makes the callback's result false.
     */
    internal var isInstall = true
    private fun install(activity: Activity) {
        // These non-null lookups throw if either button is absent from the inflated layout.
        activity.findViewById<Button>(R.id.btnInstall).isEnabled = false
        activity.findViewById<Button>(R.id.btnCancel).visibility = View.VISIBLE
        activity.findViewById<ProgressBar?>(R.id.pbUpdate)?.let { pb ->
            pb.visibility = View.VISIBLE
            pb.isIndeterminate = true
        }
        activity.findViewById<TextView?>(R.id.tvUpdateInfo)?.let { tv ->
            tv.setText(R.string.loading)
        }
        Coroutines.launch(routineName) {
            try {
                // progress callback; its result is the current install flag
                TorrServe.installTorrServe {
                    // Progress reports come from the routine, so the bar update is posted to the
                    // main looper; the return below does not wait for it.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val pb = activity.findViewById<ProgressBar?>(R.id.pbUpdate)
                            if (pb != null) {
                                pb.isIndeterminate = false
                                // The animated setProgress overload exists only from API 24 (N),
                                // so older versions set the value directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    pb.setProgress(it, true)
                                } else {
                                    pb.progress = it
                                }
                            }
                        } catch (e: Exception) {
                            // A failed bar update, such as one made after the views are gone,
                            // clears the flag so the next callback returns false.
                            isInstall = false
                        }
                    }
                    return@installTorrServe isInstall
                }
                Handler(Looper.getMainLooper()).post {
                    try {
                        // Reached only when installTorrServe returns without throwing, and it
                        // clears the loading text.
                        activity.findViewById<TextView>(R.id.tvUpdateInfo).setText("")
                    } catch (_: Exception) {
                    }
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    try {
                        // A null exception message is shown as unknown.
                        activity.findViewById<TextView>(R.id.tvUpdateInfo)
                            .setText("Error download apk: ${e.message ?: "unknown"}")
                    } catch (_: Exception) {
                    }
                }
            }
            // Runs after both the success and the error path, re-enabling install and hiding
            // cancel and the bar; the bar goes back to indeterminate for the next run.
            Handler(Looper.getMainLooper()).post {
                try {
                    activity.findViewById<ProgressBar?>(R.id.pbUpdate)?.let { pb ->
                        pb.visibility = View.GONE
                        pb.isIndeterminate = true
                    }
                    activity.findViewById<Button>(R.id.btnInstall).isEnabled = true
                    activity.findViewById<Button>(R.id.btnCancel).visibility = View.GONE
                } catch (_: Exception) {
                }
            }
        }
    }
}
