/*
 * Shows the license agreement text in a dialog and reports the outcome through onEnd. Accepting
 * stores the acceptance in Prefs and reports true. Cancelling, or failing to build the dialog,
 * reports false. The window width is set to a fraction of the screen width after the dialog is
 * shown.
 */
package ru.rentaza.num.activity.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.showFullScreenDialog
import ru.rentaza.num.utils.Prefs

class LicenseDialog(private val context: Context) {
    fun show(
        onEnd: (Boolean) -> Unit
    ) {
        val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        // Both a non-LayoutInflater service and a layout root that is not a LinearLayout end in
        // onEnd(false) without showing anything.
        val dialogView = if (vi is LayoutInflater)
            vi.inflate(R.layout.dialog_desc, null) as? LinearLayout
        else null
        if (dialogView == null) {
            onEnd(false)
            return
        }

        val description = dialogView.findViewById<TextView>(R.id.desc)
        description?.text = context.getString(R.string.license)

        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(R.string.license_agreement)
        dialogBuilder.setView(dialogView)

        // The acceptance is saved before dismissing and before onEnd(true), so the callback can
        // already see it in Prefs.
        dialogBuilder.setPositiveButton(R.string.accept_license) { dialog, _ ->
            Prefs.setAcceptedLicense()
            dialog.dismiss()
            onEnd(true)
        }
        // Only cancellation (back key or outside touch) reports false. Dismissal after accepting
        // does not, so onEnd is not called twice with conflicting results.
        dialogBuilder.setOnCancelListener {
            onEnd(false)
        }

        val alertDialog = dialogBuilder.create()
        alertDialog.showFullScreenDialog()
        configureWindowSize(alertDialog)
    }

    private fun configureWindowSize(dialog: AlertDialog) {
        dialog.window?.let { window ->
            window.attributes = window.attributes?.apply {
                val metrics = dialog.context.resources.displayMetrics
                // Landscape uses 75% of the width and portrait 90%. For example, a 1080px wide
                // portrait screen gives 972px.
                width = if (metrics.widthPixels > metrics.heightPixels) {
                    (metrics.widthPixels * 0.75).toInt()
                } else {
                    (metrics.widthPixels * 0.9).toInt()
                }
            }
        }
    }
}
