/*
 * Shows a settings panel that installs the ru.rentaza.torrserve package, with progress, cancel and
 * error feedback. onViewCreated sizes the padding from the screen aspect ratio, checks whether the
 * package is present, then hands off to setup, which wires the install and cancel buttons. install
 * swaps the buttons, runs TorrServe.installTorrServe in a coroutine registered under routineName,
 * and posts every UI change to the main looper. The shared isInstall flag is what the progress
 * callback returns: the cancel button, onStop and a failed progress update set it to false, and
 * each install click sets it back to true.
 */
package ru.rentaza.num.activity.fragments

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.utils.dpToPx
import ru.rentaza.num.activity.utils.getScreenHeight
import ru.rentaza.num.activity.utils.getScreenWidth
import ru.rentaza.num.app.App
import ru.rentaza.num.updater.TorrServe
import ru.rentaza.num.utils.Coroutines
import ru.rentaza.num.utils.Utils

class TorrServeFragment : Fragment(R.layout.settings_torrents) {

    private var tsInstalled = false
    private val routineName = "TSInstall"
    /**
     * Returned by every progress callback of installTorrServe, and set back to true on each
     * install click.
     */
    var isInstall = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var fade = Fade()
        enterTransition = fade
        exitTransition = fade
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.background = ColorDrawable(
            ContextCompat.getColor(
                view.context,
                R.color.dialog_bg
            )
        )


        val width = App.currentActivity?.let {
            it.getScreenWidth()
        } ?: 0

        val height = App.currentActivity?.let {
            it.getScreenHeight()
        } ?: 0

        // An aspect ratio at or above 1.778 counts as landscape; for example 2400x1080 gives 2.22.
        // If there is no current activity, both sides are 0, 0f/0f is NaN and the comparison is
        // false, so the portrait padding is used.
        val isLand = width.toFloat() / height.toFloat() >= 1.778f

        // Portrait uses 64dp on all sides, while landscape uses 32dp horizontally and half that,
        // in integer pixels, vertically.
        val dialogPaddingHorizontal = view.context.dpToPx(if (!isLand) 64f else 32f)
        val dialogPaddingVertical = if (!isLand) dialogPaddingHorizontal else dialogPaddingHorizontal / 2

        view.findViewById<LinearLayout>(R.id.container).setPadding(
            dialogPaddingHorizontal,
            dialogPaddingVertical,
            dialogPaddingHorizontal,
            dialogPaddingVertical
        )

        val act = activity as? SettingsActivity
        // Only a SettingsActivity host gets the install check. Any other host leaves tsInstalled
        // false and passes null to setup, which then wires nothing.
        if (act != null) {
            tsInstalled = Utils.isAppInstalled(view.context, "ru.rentaza.torrserve")
        }

        setup(act)

    }

    override fun onStop() {
        Coroutines.cancel(routineName)
        isInstall = false
        super.onStop()
    }

    private fun setup(act: Activity?) {
        // The views are looked up on the activity, not on this fragment's view, so they must
        // already exist in the activity's hierarchy when this runs.
        act?.findViewById<Button>(R.id.btnInstall)?.let {
            if (tsInstalled)
                act.findViewById<TextView>(R.id.tvConnectInfo)?.apply {
                    setText(R.string.already_install)
                }
            it.requestFocus()
            it.setOnClickListener { _ ->
                isInstall = true
                install(act)
            }
        }

        act?.findViewById<Button>(R.id.btnCancel)?.let {
            it.visibility = View.GONE
            it.setOnClickListener { _ ->
                Handler(Looper.getMainLooper()).post {
                    // Cancelling also clears isInstall, so any progress callback that still runs
                    // returns false.
                    Coroutines.cancel(routineName)
                    isInstall = false
                }
            }
        }
    }

    private fun install(act: Activity) {
        val btnInstall = act.findViewById<Button>(R.id.btnInstall)
        val btnCancel = act.findViewById<Button>(R.id.btnCancel)
        val pbUpdate = act.findViewById<ProgressBar?>(R.id.pbUpdate)

        btnInstall.isEnabled = false
        btnInstall.visibility = View.GONE

        btnCancel.visibility = View.VISIBLE
        btnCancel.requestFocus()

        pbUpdate?.also {
            it.visibility = View.VISIBLE
            it.isIndeterminate = true
        }
        act.findViewById<TextView?>(R.id.tvUpdateInfo)?.setText(R.string.loading)

        Coroutines.launch(routineName) {
            try {
                TorrServe.installTorrServe { progress ->
                    Handler(Looper.getMainLooper()).post {
                        pbUpdate?.also {
                            try {
                                it.isIndeterminate = false
                                if (Build.VERSION.SDK_INT >= 24)
                                    it.setProgress(progress, true)
                                else
                                    it.progress = progress
                            } catch (e: Exception) {
                                isInstall = false
                            }
                        }
                    }

                    // The callback's result is the flag's value at this moment, read before the
                    // posted bar update has run.
                    isInstall
                }
                Handler(Looper.getMainLooper()).post {
                    try {
                        act.findViewById<TextView>(R.id.tvUpdateInfo).text = ""
                    } catch (_: Exception) {
                    }
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    try {
                        act.findViewById<TextView>(R.id.tvUpdateInfo).text =
                            "Error download apk: " + (e.message ?: "unknown")
                    } catch (_: Exception) {
                    }
                }
            }

                // This sits after the try/catch, so the buttons and the progress bar are restored
                // after either outcome.
                Handler(Looper.getMainLooper()).post {
                    try {
                        pbUpdate?.also {
                            it.visibility = View.GONE
                            it.isIndeterminate = true
                        }
                        btnInstall.isEnabled = true
                        btnInstall.visibility = View.VISIBLE
                        btnInstall.requestFocus()
                        btnCancel.visibility = View.GONE
                    } catch (_: Exception) {
                    }
            }
        }
    }

}
