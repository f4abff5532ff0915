package ru.rentaza.num.utils

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import ru.rentaza.num.R

/**
 * The app's theme, chosen by the app_theme setting ("num", "ua", "rogach"). An activity calls
 * [onCreate] before super.onCreate to wear it, and [onResume] to follow a change made meanwhile.
 */
class ThemeUtil {
    private var appliedTheme = 0

    fun onCreate(activity: Activity) {
        appliedTheme = selectedTheme
        activity.setTheme(appliedTheme)
    }

    fun onResume(activity: Activity) {
        if (appliedTheme != 0 && appliedTheme != selectedTheme)
            activity.recreate()
    }

    companion object {
        /** The style of the theme that the settings name. */
        val selectedTheme: Int
            get() = when (Prefs.appTheme) {
                "ua" -> R.style.Theme_Num_UA
                "rogach" -> R.style.Theme_Num_Rogach
                else -> R.style.Theme_Num
            }

        @JvmName("colorFromAttr")
        fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int = context.getColorFromAttr(attr)

        /** The colour that [attr] resolves to in this context's theme. */
        fun Context.getColorFromAttr(@AttrRes attr: Int): Int {
            val value = TypedValue()
            theme.resolveAttribute(attr, value, true)
            return if (value.resourceId != 0) getColor(value.resourceId) else value.data
        }
    }
}
