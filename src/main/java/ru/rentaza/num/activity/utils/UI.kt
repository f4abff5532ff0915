/*
 * Extension helpers for an Android app's display. They apply a saved locale and a forced density
 * to a Context's resources, hide or show system bars on activities and dialogs, measure usable
 * screen size, switch an activity's translucency through reflection, and convert between dp and
 * px. setLanguage and setDensity change the Context's Resources in place and return that same
 * Context, so they can be used wherever a Context is expected. The dp conversions read
 * resources.displayMetrics, so after setDensity has run they use the overridden density. The
 * @JvmName wrappers at the end give Java callers plain static functions that take the context or
 * activity as an argument.
 */
package ru.rentaza.num.activity.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.annotation.Dimension
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.util.Locale
import ru.rentaza.num.R
import ru.rentaza.num.utils.Utils

/**
 * Reads "app_locale" from the default shared preferences. A missing or empty value leaves the
 * resources untouched. Any exception is swallowed and the same Context is still returned.
 */
fun Context.setLanguage(): Context {
    try {
        val locale: String = PreferenceManager.getDefaultSharedPreferences(this).getString("app_locale", "") ?: ""
        if (locale.isEmpty())
            return this

        val systemLocale = Locale.getDefault()
        val lo = Locale(locale.lowercase(systemLocale))

        // A hyphenated value is split into language and country, so "pt-br" becomes language "pt"
        // and country "BR". Parts after the second are ignored, and a value without a hyphen is
        // used whole as a lowercased language.
        val newLocale: Locale = if (locale.split("-").size > 1)
            Locale(locale.split("-")[0].lowercase(systemLocale), locale.split("-")[1].uppercase(systemLocale))
        else lo

        val config = resources.configuration
        val dm = resources.displayMetrics
        config.setLocale(newLocale)

        // This changes the Resources object in place, so every holder of these resources sees the
        // new locale.
        resources.updateConfiguration(config, dm)
    } catch (_: Exception) {}
    return this
}

/**
 * A positive "density" preference, stored as a string, is used as is. A missing, unparsable or
 * non-positive value falls back to a density derived from the real screen width.
 */
fun Context.setDensity(): Context {
    try {
        val dm = DisplayMetrics()
        val defaultDisplay =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            } else {
                @Suppress("DEPRECATION")
                val wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.defaultDisplay
            }
        defaultDisplay?.getRealMetrics(dm)
        // On a screen 1920 px wide, scale is 1 and density is 2. On a 1280 px screen, scale is 1.5
        // and density is about 1.333. Either way the width comes to 960 dp. If no display filled
        // the metrics, the width is 0 and density defaults to 2.
        val scale = if (dm.widthPixels > 0) 1920f / dm.widthPixels else 1f
        var density = PreferenceManager
            .getDefaultSharedPreferences(this)
            .getString("density", "0.0")
            ?.toFloatOrNull() ?: 0f
        if (density > 0f) {
            dm.density = density
            dm.scaledDensity = density
        } else {
            dm.density = 2f / scale     // 320 dpi
            dm.scaledDensity = dm.density
        }
        // setTo copies the computed fields into the resources' live metrics, so later dpToPx calls
        // use the override.
        resources.displayMetrics.setTo(dm)
    } catch (_: Exception) {}
    return this
}

/**
 * On API 30+, hides the status and navigation bars and lets a swipe show them briefly. It does
 * nothing if there is no insets controller. Older versions get the immersive-sticky flags and a
 * translucent navigation bar instead.
 */
fun Activity.hideSystemUI() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window?.insetsController?.let { controller ->
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            window?.setNavigationBarColor(getColor(R.color.black_50))
            controller.hide(WindowInsets.Type.systemBars())
        }
    } else {
        @Suppress("DEPRECATION")
        window?.decorView?.apply {
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }
}

/**
 * On API 30+, the content is laid out edge to edge behind the bars that are being shown. On older
 * versions, the assignment replaces the whole flag set, which drops the hide flags while keeping
 * content laid out behind the bars.
 */
fun Activity.showSystemUI() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window?.setDecorFitsSystemWindows(false)
        window?.insetsController?.let { controller ->
            controller.show(WindowInsets.Type.systemBars())
        }
    } else {
        @Suppress("DEPRECATION")
        window?.decorView?.apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }
}

/**
 * Overwrites every earlier visibility flag, so any fullscreen flag set before is lost. This
 * assumes window is non-null.
 */
fun Activity.hideNavigationBar() {
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
}

/**
 * Side insets are subtracted only in landscape when the smallest width is under 600 dp, so 2400 px
 * bounds with a 126 px right inset give 2274. Because insets are read ignoring visibility, the
 * result does not change when the bars are hidden.
 */
fun Activity.getScreenWidth(): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        val bounds = windowMetrics.bounds
        val insets = windowMetrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            resources.configuration.smallestScreenWidthDp < 600) {
            bounds.width() - (insets.right + insets.left)
        } else {
            bounds.width()
        }
    } else {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }
}

/**
 * Only the bottom inset is ever subtracted, and not at all in landscape under 600 dp. For example,
 * 2400 px of height with a 126 px bottom inset gives 2274, and the status bar height is kept.
 */
fun Activity.getScreenHeight(): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        val bounds = windowMetrics.bounds
        val insets = windowMetrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            resources.configuration.smallestScreenWidthDp < 600) {
            bounds.height()
        } else {
            bounds.height() - insets.bottom
        }
    } else {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }
}

/**
 * Calls a non-public Activity method by reflection. Any Throwable, including blocked access, is
 * swallowed, which leaves the activity unchanged.
 */
fun Activity.convertActivityFromTranslucent() {
    try {
        val method = Activity::class.java.getDeclaredMethod("convertFromTranslucent")
        method.isAccessible = true
        method.invoke(this)
    } catch (_: Throwable) {
    }
}

/**
 * Gets the activity's options through a hidden getter and picks the last nested class whose name
 * contains TranslucentConversionListener. It then calls convertToTranslucent with a null listener
 * and those options. Any failure along the way is swallowed.
 */
fun Activity.convertActivityToTranslucent() {
    @SuppressLint("SoonBlockedPrivateApi")
    try {
        val activityOptions = Activity::class.java.getDeclaredMethod("getActivityOptions")
        activityOptions.isAccessible = true
        val options = activityOptions.invoke(this)
        val nestedClasses = Activity::class.java.declaredClasses
        var translucentConversionListenerClazz: Class<*>? = null
        nestedClasses.forEach {
            if (it.simpleName.contains("TranslucentConversionListener")) {
                translucentConversionListenerClazz = it
            }
        }
        val method = Activity::class.java.getDeclaredMethod(
            "convertToTranslucent",
            translucentConversionListenerClazz,
            ActivityOptions::class.java
        )
        method.isAccessible = true
        method.invoke(this, null, options)
    } catch (_: Throwable) {
    }
}

/**
 * Below API 34, transitionType is ignored, and overridePendingTransition affects only the next
 * transition started or finished by this activity.
 */
@SuppressLint("InlinedApi")
fun Activity.applyFadeTransition(transitionType: Int = Activity.OVERRIDE_TRANSITION_OPEN) {
    // On API 34+ the override applies to the given transition type, opening by default.
    if (Build.VERSION.SDK_INT >= 34) {
        overrideActivityTransition(transitionType, android.R.anim.fade_in, android.R.anim.fade_out)
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}

/**
 * Each non-null argument is in dp and replaces that margin, while a null keeps the current one.
 * Nothing happens when the layout params are not MarginLayoutParams.
 */
fun View.margin(
    left: Float? = null,
    top: Float? = null,
    right: Float? = null,
    bottom: Float? = null
) {
    layoutParams<ViewGroup.MarginLayoutParams> {
        left?.run { leftMargin = dpToPx(this) }
        top?.run { topMargin = dpToPx(this) }
        right?.run { rightMargin = dpToPx(this) }
        bottom?.run { bottomMargin = dpToPx(this) }
    }
}

/**
 * The extension compiles to a static showFullScreenDialog(AlertDialog), the same JVM signature as
 * the top-level function below, so it needs its own JVM name.
 */
@JvmName("showAsFullScreenDialog")
fun AlertDialog.showFullScreenDialog() = showFullScreenDialog(this)

/**
 * Unless Utils.isChangHong() is true, the window is kept not focusable while it is shown and made
 * focusable again only after show(). This follows the usual Android pattern for keeping immersive
 * mode when a dialog appears.
 */
fun showFullScreenDialog(dialog: AlertDialog?) {
    dialog?.apply {
        if (!Utils.isChangHong()) {
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window?.decorView?.apply {
                systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
            window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
        }

        show()
        window?.decorView?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+, the insets controller is used once the decor view is attached to a
                // window. The listener then removes itself, so the bars are hidden only on the
                // first attach.
                it.viewTreeObserver.addOnWindowAttachListener(object :
                    ViewTreeObserver.OnWindowAttachListener {
                    override fun onWindowAttached() {
                        it.windowInsetsController?.apply {
                            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                            systemBarsBehavior =
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                        it.viewTreeObserver.removeOnWindowAttachListener(this)
                    }

                    override fun onWindowDetached() {}
                })
            }
        }
        if (!Utils.isChangHong()) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }
}

/**
 * The reified type check runs block only when the view's current params are of type T. Otherwise
 * it silently does nothing.
 */
private inline fun <reified T : ViewGroup.LayoutParams> View.layoutParams(block: T.() -> Unit) {
    if (layoutParams is T) block(layoutParams as T)
}

fun View.dpToPx(@Dimension(unit = Dimension.DP) dp: Float): Int =
    context.dpToPx(dp)

/**
 * Truncates toward zero, so 3 dp at density 1.5 gives 4.5 and returns 4.
 */
fun Int.dpToPx(ctx: Context): Int {
    return (this * ctx.resources.displayMetrics.density).toInt()
}

/**
 * For dip units, applyDimension multiplies by density, and toInt truncates the result just like
 * the Int overload.
 */
fun Context.dpToPx(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
        .toInt()

/**
 * The inverse of dpToPx with no rounding, so 4 px at density 1.5 gives about 2.667.
 */
fun Context.pxToDp(px: Int): Float {
    return px / resources.displayMetrics.density
}

// Callers that pass the context or activity as an argument.
/** Whether the activity can still show something. */
fun Activity.isActivityAlive(): Boolean = !isFinishing && !isDestroyed

@JvmName("dpToPxOf")
fun dpToPx(value: Int, ctx: Context): Int = value.dpToPx(ctx)

@JvmName("pxToDpOf")
fun pxToDp(ctx: Context, px: Int): Float = ctx.pxToDp(px)

@JvmName("setLanguageOf")
fun setLanguage(context: Context): Context = context.setLanguage()

@JvmName("setDensityOf")
fun setDensity(context: Context): Context = context.setDensity()

@JvmName("hideSystemUIOf")
fun hideSystemUI(activity: Activity) = activity.hideSystemUI()

@JvmName("convertActivityToTranslucentOf")
fun convertActivityToTranslucent(activity: Activity) = activity.convertActivityToTranslucent()

/**
 * Unlike the extension, this wrapper has no default, so Java callers must pass the transition type
 * explicitly.
 */
@JvmName("applyFadeTransitionOf")
fun applyFadeTransition(activity: Activity, transitionType: Int) = activity.applyFadeTransition(transitionType)

@JvmName("getScreenWidthOf")
fun getScreenWidth(activity: Activity): Int = activity.getScreenWidth()

@JvmName("getScreenHeightOf")
fun getScreenHeight(activity: Activity): Int = activity.getScreenHeight()
