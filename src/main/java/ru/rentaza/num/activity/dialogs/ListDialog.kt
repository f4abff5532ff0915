/*
 * Shows a titled list dialog in single- or multi-select mode and returns the chosen names with
 * their indexes. In single mode, a tap reports one item and closes the dialog. In multi mode, rows
 * start checked from `selected`, and the OK button reports every checked row in ascending index
 * order. The last shown dialog is kept so its ListView can be reached afterwards.
 */
package ru.rentaza.num.activity.dialogs

import android.content.Context
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import ru.rentaza.num.activity.utils.showFullScreenDialog

class ListDialog(private val context: Context) {
    /**
     * The field is set only after show, so getListView returns null until the first show.
     * Afterwards it refers to the most recent dialog.
     */
    private var alertDialog: AlertDialog? = null

    fun getListView(): ListView? = alertDialog?.listView

    fun show(
        title: String,
        list: List<String>,
        selected: List<Int>,
        multiSelect: Boolean,
        onSelect: (names: List<String>, indexes: List<Int>) -> Unit
    ) {
        val alertBuilder = AlertDialog.Builder(context)

        setTitleIfNotEmpty(alertBuilder, title)
        configureListItems(
            alertBuilder,
            list,
            selected,
            multiSelect,
            onSelect
        )

        val dialog = alertBuilder.create()
        dialog.showFullScreenDialog()
        configureWindowSize(dialog)
        alertDialog = dialog
    }

    private fun setTitleIfNotEmpty(builder: AlertDialog.Builder, title: String) {
        if (title.isNotEmpty()) {
            builder.setTitle(title)
        }
    }

    private fun configureListItems(
        builder: AlertDialog.Builder,
        list: List<String>,
        selected: List<Int>,
        multiSelect: Boolean,
        onSelect: (List<String>, List<Int>) -> Unit
    ) {
        if (multiSelect) {
            setupMultiChoiceItems(builder, list, selected, onSelect)
        } else {
            setupSingleChoiceItems(builder, list, onSelect)
        }
    }

    private fun setupSingleChoiceItems(
        builder: AlertDialog.Builder,
        list: List<String>,
        onSelect: (List<String>, List<Int>) -> Unit
    ) {
        // `which` is the tapped row's position, so the name and index passed to onSelect always
        // refer to the same row.
        builder.setItems(list.toTypedArray()) { dialog, which ->
            onSelect(listOf(list[which]), listOf(which))
            dialog.dismiss()
        }
    }

    private fun setupMultiChoiceItems(
        builder: AlertDialog.Builder,
        list: List<String>,
        selected: List<Int>,
        onSelect: (List<String>, List<Int>) -> Unit
    ) {
        val checkedItems = BooleanArray(list.size)
        // Each index in `selected` pre-checks that row. At most list.size entries of `selected`
        // are read.
        selected.subList(0, selected.size.coerceAtMost(list.size)).forEach { index ->
            checkedItems[index] = true
        }

        // The dialog toggles entries in the same checkedItems array, so the OK handler reads the
        // user's final choices without tracking clicks here.
        builder.setMultiChoiceItems(
            list.toTypedArray(),
            checkedItems

        ) { _, _, _ ->
            // The dialog updates checkedItems itself
        }

        // The result is built only on OK. Closing the dialog any other way calls onSelect with
        // nothing.
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            val selectedItems = getSelectedItems(list, checkedItems)
            onSelect(selectedItems.names, selectedItems.indexes)
            dialog.dismiss()
        }
    }

    private fun getSelectedItems(
        list: List<String>,
        checkedItems: BooleanArray
    ): SelectedItems {
        // Indexes come out in ascending order, not in click order. For example, flags [true,
        // false, true] give indexes [0, 2] and names [list[0], list[2]].
        val selectedIndexes = checkedItems.indices.filter { checkedItems[it] }
        val selectedNames = selectedIndexes.map { list[it] }
        return SelectedItems(selectedNames, selectedIndexes)
    }

    private fun configureWindowSize(dialog: AlertDialog) {
        dialog.window?.let { window ->
            window.attributes = window.attributes?.let { params ->
                val displayMetrics = dialog.context.resources.displayMetrics
                // Only landscape screens are narrowed, to half the display width. The same params
                // object is returned so the window applies the change.
                if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                    params.width = (displayMetrics.widthPixels * 0.5).toInt()
                }
                params
            }
        }
    }

    /**
     * Pairs the chosen names with their indexes, position by position.
     */
    private data class SelectedItems(
        val names: List<String>,
        val indexes: List<Int>
    )
}
