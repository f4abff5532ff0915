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

    /** Installs an app that opens magnet links. */
    fun torrentPlayer() {
        val app = RuntimeEnvironment.getApplication()
        val player = android.content.ComponentName("ru.example.player", "ru.example.player.Play")
        shadowOf(app.packageManager).addActivityIfNotPresent(player)
        shadowOf(app.packageManager).addIntentFilterForActivity(player, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
            addCategory(android.content.Intent.CATEGORY_DEFAULT)
            addDataScheme("magnet")
        })
    }
}
