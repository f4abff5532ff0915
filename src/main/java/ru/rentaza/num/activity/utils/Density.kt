/*
 * Overrides an activity's display density and a context's locale from values kept in Prefs,
 * writing both into its resources.
 */
package ru.rentaza.num.activity.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import java.util.Locale
import ru.rentaza.num.utils.Prefs

fun Activity.setDensity() {

    val metrix = DisplayMetrics()

    windowManager.defaultDisplay.getMetrics(metrix)
    // scale relative to a 1920 px wide screen
    val mul = 1920f / metrix.widthPixels

    var dens = Prefs.density.toFloat()
    // A positive stored density is used as is; zero or less falls back to the width-based value.
    if (dens > 0) {
        metrix.density = dens
        metrix.scaledDensity = dens
    } else {
        // Example: a 960 px wide screen gives mul 2, so density 1; 1920 px gives density 2.
        metrix.density = 2f / mul
        metrix.scaledDensity = metrix.density
    }

    resources.displayMetrics.setTo(metrix)
}

fun Context.setLanguage() {
    if (Prefs.appLocale != "") {
        val loc = Prefs.appLocale
        val locale =
            if (loc.split("-").count() > 1)
                Locale(
                    loc.split("-")[0].toLowerCase(Locale.getDefault()),
                    loc.split("-")[1].toUpperCase(Locale.getDefault())
                )
            else
                Locale(loc.toLowerCase(Locale.getDefault()))
        val config = resources.configuration
        val dm = resources.displayMetrics
        config.setLocale(locale)
        resources.updateConfiguration(config, dm)
    }

}
