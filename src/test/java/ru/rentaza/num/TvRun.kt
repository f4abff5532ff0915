package ru.rentaza.num

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.rentaza.num.standin.StandIns

/** What the tests share: the stand-ins, a TV device, the settings a user makes, the screen's texts. */
object TvRun {
    fun start(vararg settings: Pair<String, Any>) {
        StandIns.start()
        // The app's file cache lives where the first app of this JVM put it: empty it for each test.
        val storage = ru.rentaza.num.cache.CacheStorage::class.java.getDeclaredField("storagePath")
            .apply { isAccessible = true }.get(null) as File
        storage.deleteRecursively()
        storage.mkdirs()
        // FileProvider keeps the folders of the first app it served: each test's app has its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        // As on a device, the public folders (Downloads) lie in the external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
            android.os.Environment.getExternalStoragePublicDirectory(null).toPath()
        )
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // A bound VPN engine answers with its service's binder and name, as the system does.
        val vpn = org.robolectric.Robolectric.setupService(de.blinkt.openvpn.core.OpenVPNService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, de.blinkt.openvpn.core.OpenVPNService::class.java), vpn.onBind(null)
        )
        PreferenceManager.getDefaultSharedPreferences(app).edit {
            putString("data_source_link", "http://releases.example")
            settings.forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    else -> putString(key, value.toString())
                }
            }
        }
    }

    /** Runs the main looper and the app's background work until both are quiet. */
    fun settle(millis: Long = 3000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /** Settles until [done] holds, at most [millis]. */
    fun settleUntil(millis: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done()) settle(200)
        settle(300)
    }

    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** A PNG of the activity with the dialog over it, if one shows. */
    fun shoot(activity: Activity, name: String, dialog: android.app.Dialog? = null): File {
        val root = activity.window.decorView
        val dm = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // A first pass starts the cross-fades of loaded images; the second draws them finished.
        root.draw(canvas)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            val w = d.width.takeIf { it > 0 } ?: (dm.widthPixels * 3 / 4)
            d.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST))
            d.layout(0, 0, d.measuredWidth, d.measuredHeight)
            canvas.save()
            canvas.translate((dm.widthPixels - d.measuredWidth) / 2f, (dm.heightPixels - d.measuredHeight) / 2f)
            canvas.drawColor(0x99000000.toInt())
            d.draw(canvas)
            canvas.restore()
        }
        val dir = File("target/screens").apply { mkdirs() }
        return File(dir, "$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** The content type of what [url] answers through the app's HTTP client, or null for an error. */
    fun answerType(url: String): String? = ru.rentaza.num.app.HttpClientManager.getClient()
        .newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.takeIf { it.isSuccessful }?.header("Content-Type") }

    /** The older settings screen (MainActivity), with its entry [key] clicked as a user does. */
    fun olderScreen(key: String): org.robolectric.android.controller.ActivityController<ru.rentaza.num.activity.MainActivity> {
        val main = org.robolectric.Robolectric.buildActivity(ru.rentaza.num.activity.MainActivity::class.java).setup()
        settle(500)
        main.get().supportFragmentManager.fragments.filterIsInstance<ru.rentaza.num.activity.fragments.SettingFragment>().single()
            .findPreference<androidx.preference.Preference>(key)!!.performClick()
        return main
    }

    /** The next activity the app started to view something (the screens' other starts skipped). */
    fun nextView(): android.content.Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .first { it.action == android.content.Intent.ACTION_VIEW }

    /** Installs an app that opens magnet links. */
    fun torrentPlayer() = viewer("ru.example.player") { addDataScheme("magnet") }

    /** Installs the VPN client the app looks for (its package name), which opens OpenVPN profiles. */
    fun vpnClient() = viewer("de.blinkt.openvpn") { addDataType("application/x-openvpn-profile") }

    /** Installs a package installer, so the app can hand it an APK. */
    fun packageInstaller() = viewer("com.android.packageinstaller") { addDataScheme("content") }

    private fun viewer(pkg: String, data: android.content.IntentFilter.() -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        val view = android.content.ComponentName(pkg, "$pkg.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(view)
        shadowOf(app.packageManager).addIntentFilterForActivity(view, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
            addCategory(android.content.Intent.CATEGORY_DEFAULT)
            data()
        })
    }
}
