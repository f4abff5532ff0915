package ru.rentaza.num.activity.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.showFullScreenDialog

/** Shows the whole of a text, such as a title's description, under its title. */
class DescDialog(private val context: Context) {
    fun show(text: String, title: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_desc, null)
        view.findViewById<TextView>(R.id.desc)?.text = text
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }
            .create()
        dialog.showFullScreenDialog()
    }
}
