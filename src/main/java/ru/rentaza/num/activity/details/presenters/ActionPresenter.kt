/*
 * Turns leanback Action items into focusable buttons: the holder applies language and density
 * settings to the parent context, then inflates the button layout, and binding copies the action's
 * first label and a color state list onto it.
 */
package ru.rentaza.num.activity.details.presenters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter
import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage

class ActionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Called before inflation, so any change it makes to the context is in place when the
        // layout is inflated.
        setLanguage(parent.context)
        setDensity(parent.context)
        val view = LayoutInflater.from(parent.context).inflate(R.layout.custom_action, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val button = viewHolder.view as Button
        // A null item leaves the button text null; any item that is not an Action fails at this
        // cast.
        val action = item as Action?
        val colorStateList = ContextCompat.getColorStateList(button.context, R.color.action_text)
        button.text = action?.label1
        button.setTextColor(colorStateList)
        button.isFocusable = true
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }
}
