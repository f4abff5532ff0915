/*
 * Extends the Material autocomplete field to style its suggestion dropdown, report when the
 * dropdown opens or closes, and drive it with the back, D-pad and enter keys. Each instance reads
 * the dropdown's ListPopupWindow once through a reflected private field. Every time the dropdown
 * opens, showDropDown uses that window to restyle the list and attach touch and long-press
 * listeners. onPopupVisibilityChanged receives true from showDropDown only when more than one
 * suggestion is listed, and false from every dismissDropDown, which losing focus also triggers.
 * The key handlers switch between the dropdown and the soft keyboard, and move focus out at the
 * list's ends.
 */
package ru.rentaza.num.activity.views

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.lang.reflect.Field
import ru.rentaza.num.R
import ru.rentaza.num.activity.collections.PageRowsFragment
import ru.rentaza.num.activity.utils.dpToPx
import ru.rentaza.num.utils.Prefs

class NumAutoCompleteTV @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.autoCompleteTextViewStyle
) :
    MaterialAutoCompleteTextView(context, attrs, defStyleAttr) {

    var onPopupVisibilityChanged: ((Boolean) -> Unit)? = null
    /**
     * Read in a property initializer, which runs after the AutoCompleteTextView constructor has
     * created its popup. The companion's field is resolved before any instance is built.
     */
    private val popupWindow = popupWindowField.get(this) as ListPopupWindow

    init {
        // setRawInputType changes the keyboard type without replacing the view's key listener or
        // transformation. The flag asks the keyboard to leave out its suggestion strip.
        setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
    }

    private fun hideKeyboard() {
        val imm =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(rootView.windowToken, 0)
    }

    private fun showKeyboard() {
        val imm =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The soft keyboard attaches only to the focused view, so the view takes focus first.
        if (!isFocused)
            requestFocus()
        imm?.showSoftInput(this, InputMethodManager.SHOW_FORCED)

    }


    override fun showDropDown() {
        super.showDropDown()
        // A count of 0 or 1, or no list yet (-1), reports false, so the listener treats a single
        // suggestion as not visible.
        val isVisible = (popupWindow.listView?.count ?: -1) > 1
        onPopupVisibilityChanged?.invoke(isVisible)

        dropDownVerticalOffset = resources.getDimensionPixelSize(R.dimen.dropdown_margin_top)

        popupWindow.listView?.apply {

            isVerticalScrollBarEnabled = false
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(dpToPx(80, this.context))

            background = ColorDrawable(Color.TRANSPARENT)

            overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Returning false leaves the touch to the list's own scrolling and clicks; the listener
        // only closes the keyboard.
        popupWindow.listView?.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
        // long press removes the entry from the search history
        popupWindow.listView?.setOnItemLongClickListener { _, view, position, _ ->
            val text = (adapter.getItem(position) as String?)
            if (!text.isNullOrEmpty()) {
                Prefs.remSearchHistory(view.context, text)
                PageRowsFragment.getSearchAdapter().remove(text)
                // Once any filter has run, the list shows the filter's result, not the adapter's
                // whole list: filtering again drops the entry from it too.
                PageRowsFragment.getSearchAdapter().filter.filter(this.text)
            }
            // Consuming the long press keeps it from also choosing the item.
            true
        }
    }


    override fun dismissDropDown() {
        super.dismissDropDown()
        onPopupVisibilityChanged?.invoke(false)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)

        if (!focused) {
            // Closing here also sends false to onPopupVisibilityChanged through dismissDropDown.
            dismissDropDown()
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Handled before the keyboard consumes back. With the dropdown closed, back opens the
        // dropdown and hides the keyboard. With an empty list showing, back closes the dropdown
        // and brings the keyboard back.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            val dropDownCount = popupWindow.listView?.count
            if (!isPopupShowing) {
                showDropDown()
                hideKeyboard()
                return true
            } else {
                // A null list is not 0, so that case and a list with items both go to the default
                // handling.
                if (dropDownCount == 0) {
                    dismissDropDown()
                    showKeyboard()
                    return true
                }
            }
            return super.onKeyPreIme(keyCode, event)
        }
        return super.onKeyPreIme(keyCode, event)

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {

            if (!isPopupShowing) {
                showDropDown()
                return true
            } else if (listSelection >= (adapter?.count ?: 0) - 1) {
                val nextFocus = focusSearch(FOCUS_DOWN)
                nextFocus?.requestFocus()
                dismissDropDown()
                return true
            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
            // Selection 0 closes the dropdown and keeps focus here. A selection of -1, meaning
            // none, moves focus to the view above.
            if (isPopupShowing && listSelection <= 0) {
                if (listSelection == 0) {
                    dismissDropDown()
                } else {
                    val nextFocus = focusSearch(FOCUS_UP)
                    nextFocus?.requestFocus()
                }
                return true
            }
        }
        if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // With the dropdown closed, enter reopens the keyboard and is consumed. With the
            // dropdown open, the key goes to super.
            if (!isPopupShowing) {

                dismissDropDown()
                showKeyboard()
                return true
            }

        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        // AutoCompleteTextView keeps its dropdown in a private field
        private val popupWindowField: Field =
            AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply {
                isAccessible = true
            }
    }
}
