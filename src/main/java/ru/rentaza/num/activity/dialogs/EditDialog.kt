/*
 * Shows an editable search dialog. Under the text field sits a scrollable column of buttons, one
 * per name, and tapping a button copies that name into the field. The positive button passes the
 * field's current text to onPositive. Dismissal, including the dismissal that follows the positive
 * button, calls onDismiss. The dialog is shown before its window is sized and its button focus is
 * wired, because the positive button is looked up on the live dialog. On landscape screens the
 * window is narrowed to half the width and pinned near the top.
 */
package ru.rentaza.num.activity.dialogs

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog

import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.dpToPx
import ru.rentaza.num.activity.utils.showFullScreenDialog
import ru.rentaza.num.utils.Utils

class EditDialog(private val context: Context, private val names: List<String>) {
    fun show(
        txt: String, title: String,
        onPositive: ((search: String) -> Unit)?,
        onDismiss: (() -> Unit)?
    ) {
        val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // If the layout root is not a LinearLayout, no dialog appears and onDismiss is called at
        // once, so callers always get their dismissal signal.
        val dialogView = vi.inflate(R.layout.dialog_edit, null) as? LinearLayout
        if (dialogView == null) {
            onDismiss?.invoke()
            return
        }

        val editText = dialogView.findViewById<EditText>(R.id.edit1)
        editText.setText(txt)

        // The scroll view fills the remaining space. Its 60dp fading edges hint that a long list
        // of names continues.
        val scrollView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            isVerticalFadingEdgeEnabled = true
            isVerticalScrollBarEnabled = false
            setFadingEdgeLength(dpToPx(60, context))
            overScrollMode = ScrollView.OVER_SCROLL_NEVER
        }

        val buttonsLayout = createButtonsLayout(context, names, editText)
        scrollView.addView(buttonsLayout)
        dialogView.addView(scrollView)

        // D-pad down from the field goes to the first name button. With an empty names list there
        // is no child and the default focus order is left alone.
        buttonsLayout.getChildAt(0)?.id?.let { id ->
            editText.nextFocusDownId = id
        }

        createDialog(dialogView, title, editText, onPositive, onDismiss).show()
    }

    private fun createButtonsLayout(
        context: Context,
        names: List<String>,
        editText: EditText
    ): LinearLayout {
        val layout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
        }

        // Buttons are added in list order, so the first name sits at the top and is the first
        // focus target below the field.
        names.forEach { name ->
            val button = createNameButton(context, name, editText)
            layout.addView(button)
        }

        return layout
    }

    private fun createNameButton(context: Context, name: String, editText: EditText): Button {
        return Button(context).apply {
            text = name
            isAllCaps = false
            isClickable = true
            isFocusable = true

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dpToPx(3, context)
                marginEnd = dpToPx(3, context)
            }

            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(
                dpToPx(10, context),
                0,
                dpToPx(10, context),
                dpToPx(2, context)
            )
            setBackgroundResource(R.drawable.torrent_bg)

            // A tap fills the field and returns focus there instead of submitting, so the user can
            // still edit the text or press the positive button.
            setOnClickListener {
                editText.setText(name)
                editText.requestFocus()
            }
        }
    }

    private fun createDialog(
        dialogView: LinearLayout,
        title: String,
        edit: EditText,
        onPositive: ((search: String) -> Unit)?,
        onDismiss: (() -> Unit)?
    ): AlertDialog {
        val alertBuilder = AlertDialog.Builder(context)


        if (title.isNotEmpty()) {
            alertBuilder.setTitle(title)
        }

        alertBuilder.setView(dialogView)

        // The search text is read when the button is pressed, so it reflects any edits made after
        // a name button was tapped.
        alertBuilder.setPositiveButton(R.string.search) { _, _ ->
            onPositive?.invoke(edit.text.toString())
        }
        // AlertDialog dismisses itself after a button click, so onDismiss also runs after
        // onPositive.
        alertBuilder.setOnDismissListener { onDismiss?.invoke() }

        val alertDialog = alertBuilder.create()
        // Window sizing and button lookup come after showing. `getButton` is null-checked, and
        // focus wiring is skipped if the button does not exist.
        alertDialog.showFullScreenDialog()
        configureWindowSize(alertDialog)

        setupFocusNavigation(alertDialog, edit)

        return alertDialog
    }

    private fun setupFocusNavigation(dialog: AlertDialog, edit: EditText) {
        // The field and the positive button point at each other horizontally. RTL layouts use the
        // left direction instead of the right. Initial focus then goes to the button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { button ->
            if (Utils.isRtL()) {
                edit.nextFocusLeftId = button.id
                button.nextFocusLeftId = edit.id
            } else {
                edit.nextFocusRightId = button.id
                button.nextFocusRightId = edit.id
            }
            button.requestFocus()
        }
    }

    private fun configureWindowSize(dialog: AlertDialog) {
        dialog.window?.let { window ->
            window.attributes = window.attributes?.apply {
                val metrics = dialog.context.resources.displayMetrics

                // Only landscape screens are narrowed. For example, a 1920x1080 display gets a
                // 960px wide dialog, while portrait keeps the default width.
                if (metrics.widthPixels > metrics.heightPixels) {
                    width = (metrics.widthPixels * 0.5).toInt()
                }

                // The window is centered horizontally near the top, with a vertical margin of 10%
                // of the screen.
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                verticalMargin = 0.1f
            }
        }
    }
}
