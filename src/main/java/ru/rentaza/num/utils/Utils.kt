/*
 * Holds app-wide helpers: it classifies TV hardware and quirky models, checks for system TV
 * content providers and installed packages, parses JSON with Gson while swallowing errors, starts
 * the app's own screens, cleans strings and formats times. Most helpers read App.context or
 * App.lang instead of taking arguments, so App must be initialized before they run. Every
 * screen-launching helper starts from the application context, which is why each sets
 * FLAG_ACTIVITY_NEW_TASK, and each returns true unconditionally.
 */
package ru.rentaza.num.utils

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.collections.CollectionsActivity
import ru.rentaza.num.activity.details.DetailsActivity
import ru.rentaza.num.app.App
import ru.rentaza.num.content.TmdbId

object Utils {
    private const val FEATURE_FIRE_TV = "amazon.hardware.fire_tv"

    @JvmOverloads
    fun debugLog(tag: String = "DBG", message: String) {
    }

    @JvmName("debugLogMessage")
    fun debugLog(message: String) = debugLog("DBG", message)

    /**
     * True only when App.lang is ru, uk or be and the data_source preference is "0"; an unset
     * preference defaults to "0", so those languages on a fresh install return true.
     */
    fun rUI(): Boolean {
        val ds = PreferenceManager.getDefaultSharedPreferences(App.context).getString(
            "data_source", "0"
        )
        return (App.lang == "ru" || App.lang == "uk" || App.lang == "be") && ds == "0"
    }

    fun isRtL(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * The scaled value is truncated by toInt, not rounded: at density 1.5, 3dp gives 4.5 and
     * returns 4.
     */
    fun dp2px(context: Context, dip: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dip, context.resources.displayMetrics
        ).toInt()
    }

    private fun hasSAFChooser(pm: PackageManager?): Boolean {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "video/*"
        return i.resolveActivity(pm!!) != null
    }

    /**
     * Produces "MODEL (PRODUCT)"; the blacklist and model checks below match substrings of this
     * text, including the parentheses.
     */
    fun getDeviceName(): String {
        return String.format("%s (%s)", Build.MODEL, Build.PRODUCT)
    }

    /**
     * The checks run in order and the first match returns true: TV UI mode, the Fire TV feature,
     * no document picker, then, only below API 30 (R), no touchscreen, HDMI-CEC support or a zidoo
     * manufacturer.
     */
    fun isTvBox(): Boolean {
        val packageManager: PackageManager = App.context.packageManager

        if ((App.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }

        if (packageManager.hasSystemFeature(FEATURE_FIRE_TV)) {
            return true
        }

        if (!hasSAFChooser(packageManager)) {
            return true
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                return true
            }
            if (packageManager.hasSystemFeature("android.hardware.hdmi.cec")) {
                return true
            }

            if (Build.MANUFACTURER.equals("zidoo", ignoreCase = true)) {
                return true
            }
        }

        return false
    }

    private fun isHuaweiDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        // Matches "huawei" anywhere in either the manufacturer or the brand, ignoring case.
        return manufacturer.lowercase(Locale.getDefault())
            .contains("huawei") || brand.lowercase(Locale.getDefault()).contains("huawei")
    }

    private fun isBrokenATV(): Boolean {
        val blackList = hashSetOf(
            "55u730gu",
            "ax95",
            "b861re",
            "b866",
            "box q",
            "dv8235",
            "leap-s1",
            "redbox mini 616",
            "s7xx",
            "sberbox",
            "sbdv-00006",
            "streaming box 8000"
        )
        if (blackList.isEmpty()) return false
        for (el in blackList) {
            // Substring match against the lowercased device name, so "b866" also matches any
            // longer model name that contains it.
            if (getDeviceName().lowercase(Locale.ROOT).contains(el, true)) {
                return true
            }
        }
        return false
    }

    fun isBrokenTCL(): Boolean {
        // Unlike the other model checks this one is case-sensitive and needs the parentheses, so
        // it matches a PRODUCT of exactly lowercase tcl_m7642.
        return getDeviceName().contains("(tcl_m7642)")
    }

    fun isChangHong(): Boolean {
        return getDeviceName().lowercase(Locale.ROOT).contains("changhong", true)
    }

    fun isAndroidTV(): Boolean {
        val packageManager: PackageManager = App.context.packageManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun isAmazonDev(): Boolean {
        val packageManager: PackageManager = App.context.packageManager
        return packageManager.hasSystemFeature(FEATURE_FIRE_TV)
    }

    fun isISBOX(): Boolean {
        // Reads only Build.MODEL, not the combined device name.
        return Build.MODEL.lowercase(Locale.ROOT).contains("isbox")
    }

    /**
     * Requires API 26 (O) and an installed provider for the authority; 156 below requires API 24
     * (N).
     */
    fun isTvContentProviderAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isContentProviderAvailable(
            App.context, "android.media.tv"
        )

    fun isTvChannelContentProviderAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isContentProviderAvailable(
            App.context, "android.media.tv.channel"
        )

    /**
     * Goes beyond availability by really querying the channels table; it is true only when a
     * non-null cursor comes back, which use then closes, and any exception, such as a denied
     * permission, gives false.
     */
    fun isTvChannelContentProviderAccessible(context: Context): Boolean {
        try {
            val contentUri = TvContract.Channels.CONTENT_URI
            context.contentResolver.query(contentUri, null, null, null, null)?.use {
                return true
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    /**
     * A non-null ProviderInfo means the authority resolves; any exception is swallowed and leaves
     * false.
     */
    private fun isContentProviderAvailable(context: Context, authority: String): Boolean {
        var ret = false
        try {
            context.packageManager.resolveContentProvider(authority, 0)?.apply {
                ret = true
            }
        } catch (_: Exception) {
        }
        return ret
    }

    /**
     * An installed but disabled package returns false, as does an unknown one through
     * NameNotFoundException.
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        val pm: PackageManager = context.packageManager
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            val app = pm.getApplicationInfo(packageName, 0)
            return app.enabled
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return false
    }

    /**
     * Any parse or type error is swallowed and returns null, so callers cannot tell bad JSON from
     * a JSON null.
     */
    fun <T> getJson(json: String?, cls: Class<T>?): T? {
        try {
            return Gson().fromJson(json, cls)
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * parseStrict already turns every exception into null, so this returns true exactly when an
     * element was read; the literal text null reads as JsonNull, which is non-null and therefore
     * counts as valid.
     */
    fun isValidJson(json: String?): Boolean {
        try {
            if (parseStrict(json) != null)
                return true
        } catch (_: JsonSyntaxException) {
        }
        return false
    }

    private fun parseStrict(json: String?): JsonElement? = try {
        Gson().getAdapter(JsonElement::class.java).fromJson(json)
    } catch (_: Exception) {
        null
    }

    /**
     * Passes the id and media_type separately and also the whole TmdbId as JSON under TmdbIDJS,
     * which is left out if serialization throws.
     */
    fun buildPendingIntent(tmdbId: TmdbId, providerName: String?): Intent {
        val intent = Intent(App.context, DetailsActivity::class.java)
        intent.putExtra("id", tmdbId.id)
        intent.putExtra("media_type", tmdbId.media_type)
        var idStr: String? = null
        try {
            idStr = Gson().toJson(tmdbId)
        } catch (_: Exception) {
        }
        if (idStr != null) intent.putExtra("TmdbIDJS", idStr)

        if (providerName != null)
            intent.putExtra("Provider", providerName)

        // NEW_TASK is required when starting from the application context; CLEAR_TOP brings back
        // an existing DetailsActivity in the task instead of stacking another.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        // Intent.filterEquals ignores extras but compares the action, so making the action the id
        // keeps PendingIntents for different titles distinct instead of matching and reusing one
        // another.
        intent.action = tmdbId.id.toString()
        return intent
    }

    fun startSettings(): Boolean {
        val intent: Intent =
            Intent(App.context, SettingsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        App.context.startActivity(intent)
        return true
    }

    /**
     * Search, favorites and history all open CollectionsActivity and differ only in the localized
     * CName; CLEAR_TASK wipes the existing task so the collection becomes its root.
     */
    fun openSearch(): Boolean {
        val intent =
            Intent(App.context, CollectionsActivity::class.java).putExtra(
                "CName", App.context.getString(R.string.find)
            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        App.context.startActivity(intent)
        return true
    }

    fun openFavorites(): Boolean {
        val intent =
            Intent(App.context, CollectionsActivity::class.java).putExtra(
                "CName", App.context.getString(R.string.favorite)
            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        App.context.startActivity(intent)
        return true
    }

    fun openHistory(): Boolean {
        val intent =
            Intent(App.context, CollectionsActivity::class.java).putExtra(
                "CName", App.context.getString(R.string.history)
            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        App.context.startActivity(intent)
        return true
    }

    /**
     * The boolean extra tells SettingsActivity which section to show; showAppInfo below uses
     * show_info the same way.
     */
    fun showTorrServeInfo(): Boolean {
        val intent =
            Intent(App.context, SettingsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("install_torrserve", true)
        App.context.startActivity(intent)
        return true
    }

    fun showAppInfo(): Boolean {
        val intent =
            Intent(App.context, SettingsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("show_info", true)
        App.context.startActivity(intent)
        return true
    }

    fun uninstallSelf() {
        // ACTION_DELETE with a package: URI opens the system uninstall confirmation rather than
        // uninstalling directly.
        val packageUri = Uri.parse("package:" + App.context.packageName)
        val uninstallIntent =
            Intent(Intent.ACTION_DELETE, packageUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        App.context.startActivity(uninstallIntent)
    }

    /**
     * \p{C} covers the control, format, private-use and unassigned categories, so newlines and
     * tabs are removed too.
     */
    fun String.removeNonPrintable(): String = "\\p{C}".toRegex().replace(this, "")
    fun String.removeSomeControlChar(): String =
        "[\\p{Cntrl}\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]".toRegex().replace(this, "")

    /**
     * Strips every \p{C} character first, then any remaining carriage returns, line feeds and
     * tabs.
     */
    fun String.removeFullControlChar(): String = "[\\r\\n\\t]".toRegex().replace(removeNonPrintable(), "")
    fun String.removeOtherSymbolChar(): String = "\\p{So}".toRegex().replace(this, "")
    /**
     * The extension String.clearSym() compiles to the same JVM signature as this clearSym(String),
     * so a different JVM name is needed to avoid a clash; the same applies at 304.
     */
    @JvmName("clearSymOf")
    fun clearSym(str: String): String = str.clearSym()
    @JvmName("removeFullControlCharOf")
    fun removeFullControlChar(str: String): String = str.removeFullControlChar()

    /**
     * Lowercases with the default locale and keeps only a to z, Cyrillic а to я, digits and
     * spaces, then trims; ё lies outside а..я, so "Ёлки 2!" becomes "лки 2".
     */
    fun String.clearSym(): String {
        val result = StringBuilder()
        val str = this.lowercase(Locale.getDefault())
        for (c in str) {
            if (c in 'a'..'z' || c in 'а'..'я' || c in '0'..'9' || c == ' ')
                result.append(c)
        }
        return result.toString().trim()
    }

    /**
     * Returns true on the first letter in а..я after lowercasing; a name whose only Cyrillic
     * letter is ё returns false.
     */
    fun isCyrName(str: String): Boolean {
        for (c in str.lowercase(Locale.getDefault())) {
            if (c in 'а'..'я')
                return true
        }
        return false
    }

    /**
     * ru and uk default to a 24-hour pattern and every other language, be included, to 12-hour
     * with an AM/PM marker; the device's default time zone applies, so timestamp 0 in UTC prints
     * 00:00:00 or 12:00:00 AM.
     */
    fun formatTime(
        timestamp: Long,
        pattern: String = if (App.lang == "ru" || App.lang == "uk") "HH:mm:ss" else "h:mm:ss a"
    ): String {
        val fmt = SimpleDateFormat(pattern, Locale.getDefault())
        return fmt.format(Date(timestamp))
    }

}
