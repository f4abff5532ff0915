/*
 * Adds application-wide helpers as extension functions. A global uncaught-exception handler
 * records the error in Crashlytics, builds a text report and hands it to CrashActivity before
 * killing the process. A clipboard helper copies text. Two converters reformat fixed dd.MM.yyyy
 * strings into the short format of App.lang. A fetch helper routes a URL through Cache.get and
 * turns failed or non-JSON responses into null.
 */
package ru.rentaza.num.app

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import ru.rentaza.num.activity.CrashActivity
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.utils.Utils

/**
 * Characters a JSON response body may start with.
 */
private val JSON_START = listOf('{', '[')

/**
 * Global crash handler
 */
fun Application.handleUncaughtException(showLogs: Boolean? = null) {
    // Replaces whatever default handler was set before, for every thread in the process.
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        // Record the exception in Firebase Crashlytics
        FirebaseCrashlytics.getInstance().recordException(e)

        val crashBuilder = StringBuilder()
        // Read on the crashing thread before the coroutine starts; any failure gives "Unknown".
        val versionName = try {
            val pInfo = App.context.packageManager.getPackageInfo(App.context.packageName, 0)
            "${pInfo.versionName} (${pInfo.versionCode})"
        } catch (e: Exception) {
            "Unknown"
        }

        // Collect more detailed device information
        CoroutineScope(Dispatchers.IO).launch{
            // The handler returns right after launching. The report, the activity start and the
            // process kill all run on an IO worker.
            crashBuilder.apply {
                append("---------------- Device Info ----------------\n")
                append("| Model: ${Utils.getDeviceName()}\n")
                append("| Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n")
                append("| App version: $versionName\n")
                append("\n---------------- Main Crash ----------------\n\n")
                append(e)
                append("\n\n")
                append("---------------- Stack Strace ----------------\n\n")
                e.stackTrace.forEach{ append(it).append("\n") }
                append("\n---------------- end of crash details ----------------\n\n")
                append("| background thread crash log\n")

                // Add cause details
                val cause = e.cause
                // The cause's stack is appended only when a cause exists.
                if (cause != null) {
                    append("| Main Crash Name - $cause".trimIndent())
                    cause.stackTrace.forEach{append(it).append("\n")}
                }
                append("\n| end of background thread crash log\n\n")
            }

            val intent = Intent(this@handleUncaughtException, CrashActivity::class.java)
            intent.putExtra("errorDetails", crashBuilder.toString())
            // Sends "true", "false" or, with the default argument, "null".
            intent.putExtra("isShownLogs", showLogs.toString())
            // NEW_TASK lets an activity start from a non-activity context, and CLEAR_TASK drops
            // the existing task stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            // The process is killed right after the launch request; exitProcess(2) follows.
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(2)
        }
    }
}


//Extension function to copy text to clipboard.
fun Context.copyToClipBoard(errorData: String) {
    try {
        val clip = ClipData.newPlainText("label", errorData)
        val clipBoard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipBoard.setPrimaryClip(clip)
    } catch (e: Exception) {
        // A failure is only logged, and the caller gets no signal.
        Log.e("Clipboard", "Failed to copy to clipboard", e)
    }
}

/**
 * The input must match dd.MM.yyyy. SimpleDateFormat is lenient by default, so day 32 of month 1
 * rolls over to day 1 of month 2 instead of failing. An unparseable string is returned unchanged.
 */
fun String.toLocaleDateString(): String {
    return try {
        val locale = Locale(App.lang)
        val inputFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        val date = inputFormatter.parse(this) ?: return this
        SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale).format(date)
    } catch (_: Exception) {
        this
    }
}

/**
 * Same as the date version, but the input must include seconds. A value without them fails to
 * parse and comes back as is.
 */
fun String.toLocaleDateTimeString(): String {
    return try {
        val locale = Locale(App.lang)
        val inputFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
        val date = inputFormatter.parse(this) ?: return this
        SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale).format(date)
    } catch (_: Exception) {
        this
    }
}

/**
 * The lambda is the loader passed to Cache.get. Errors make it return an empty string, which
 * takeIf maps to null for the caller.
 */
fun OkHttpClient.fetchWithCache(url: String, cacheDuration: Long, cacheKey: String = url): String? {
    return Cache.get(cacheKey, cacheDuration) {
        try {
            val request = Request.Builder().url(url).build()
            this.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${response.message}")
                val content = response.body.string()
                // Validate JSON before caching
                val firstChar = content.trimStart().firstOrNull()
                if (!JSON_START.contains(firstChar)) throw IOException("Response is not JSON")
                content
            }
        } catch (e: Exception) {
            // This catch also covers the non-success and non-JSON exceptions thrown above.
            Log.e("OkHttpExtension", "Failed to fetch $url", e)
            ""
        }
    }.takeIf { it.isNotEmpty() }
}
