/*
 * Drives the self-update, the TorrServe install and crash reporting through their activities under
 * Robolectric. Updater.check reads the version list and returns false when it cannot be read, true
 * when a newer version is offered. UpdateActivity then enables its install button, and pressing it
 * downloads the APK and hands it to a package installer as a content URI of the app's
 * FileProvider. Faults set in standin.fault break either the version list or the APK download, and
 * clearFault removes them after each test. The crash test refuses JVM exit through a
 * SecurityManager, so the app's uncaught-exception handler runs to its end inside the test.
 */
package ru.rentaza.num

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.Button
import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rentaza.num.activity.CrashActivity
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.UpdateActivity
import ru.rentaza.num.updater.Updater

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class UpdateTest {
    /**
     * A getter, so each use reads the current test's application rather than one captured when the
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clearFault() {
        System.clearProperty("standin.fault")
    }

    /**
     * Shorthand for the install button, whose enabled state the tests wait on.
     */
    private fun UpdateActivity.install() = findViewById<Button>(R.id.btnInstall)

    @Test
    fun aNewerVersionIsOfferedWithItsChangesAndInstalledThroughTheFileProvider() {
        TvRun.start("accept_license" to true)
        assertTrue(Updater.check())
        val c = Robolectric.buildActivity(UpdateActivity::class.java).setup()
        // Settles for up to 15 seconds until the install button enables, and only then reads the
        // texts showing version 1.0.160 and its change notes.
        TvRun.settleUntil { c.get().install().isEnabled }
        val texts = c.get().let { TvRun.texts(it.window.decorView) }
        assertTrue(texts.toString(), texts.contains("О приложении, версия 1.0.160"))
        assertTrue(texts.any { it.contains("Поиск по голосу.") && it.contains("Каналы на главном экране.") })

        // Registers an activity that views content URIs, so the install intent has a handler.
        TvRun.packageInstaller()
        c.get().install().performClick()
        // The download runs in the background after the click, so the test settles until a start
        // is queued; peek leaves it in place for nextStartedActivity.
        TvRun.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content", install.data?.scheme)
        assertEquals("ru.rentaza.num.provider", install.data?.authority)
        // the progress is counted against one byte more than the file, so it ends at 99
        assertEquals(99, c.get().findViewById<android.widget.ProgressBar>(R.id.pbUpdate).progress)
        // The APK is saved as NUM.apk in the app's external files folder, and its full length of
        // 262144 bytes shows nothing was cut.
        val apk = java.io.File(app.getExternalFilesDir(null), "NUM.apk")
        assertEquals(262144L, apk.length())
        c.close()
    }

    @Test
    fun aBrokenVersionListOrADownloadCutShortInstallsNothing() {
        TvRun.start()
        // With the version list broken, check returns false and nothing is offered.
        System.setProperty("standin.fault", "/num/version.json=broken")
        assertFalse(Updater.check())
        // The cut fault now hits only the APK, so check succeeds but the download started by the
        // click ends early.
        System.setProperty("standin.fault", "/apk/NUM-1.0.160.apk=cut")
        assertTrue(Updater.check())
        TvRun.packageInstaller()
        val c = Robolectric.buildActivity(UpdateActivity::class.java).setup()
        TvRun.settleUntil { c.get().install().isEnabled }
        c.get().install().performClick()
        val error = { TvRun.texts(c.get().window.decorView).firstOrNull { it.startsWith("Не удалось получить данные") } }
        TvRun.settleUntil { error() != null }
        // The truncated body surfaces as java.io.EOFException in the screen's error text, and no
        // installer start is queued.
        assertEquals("Не удалось получить данные: java.io.EOFException", error())
        assertEquals(null, shadowOf(app).nextStartedActivity)
        c.close()
    }

    @Test
    fun torrServeInstallDownloadsItsApkOrSaysItIsThere() {
        TvRun.start("accept_license" to true)
        TvRun.packageInstaller()
        // The install_torrserve extra opens the settings on the TorrServe install view, whose
        // btnInstall downloads the APK and starts the installer.
        val c = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("install_torrserve", true)).setup()
        TvRun.settle(500)
        c.get().findViewById<Button>(R.id.btnInstall).performClick()
        TvRun.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("ru.rentaza.num.provider", shadowOf(app).nextStartedActivity.data?.authority)
        // TorrServe.apk lands in the same external files folder as NUM.apk.
        assertEquals(131072L, java.io.File(app.getExternalFilesDir(null), "TorrServe.apk").length())
        c.close()

        // Once the package ru.rentaza.torrserve is present, the same screen reports it installed
        // instead of offering the download.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ru.rentaza.torrserve" })
        val again = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("install_torrserve", true)).setup()
        TvRun.settle(500)
        assertEquals("Уже установлено", again.get().findViewById<TextView>(R.id.tvConnectInfo).text.toString())
        again.close()
    }

    @Test
    fun aCrashIsRecordedAndShownWithItsReport() {
        TvRun.start()
        // The default handler in place after start is called directly, on the test thread, so the
        // crash path runs without a real crash.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val previous = System.getSecurityManager()
        val exited = java.util.concurrent.atomic.AtomicInteger(-1)
        // checkPermission allows everything so the test keeps running; checkExit records the
        // status and throws, so System.exit returns to the test instead of ending the JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) {
                // The refused exit fails the handler's own thread, which must not come back to the
                // handler: that would crash again, and exit once the manager is gone.
                Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
                exited.set(status)
                throw SecurityException("exit $status")
            }
        })
        try {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            TvRun.settleUntil { exited.get() >= 0 }
            // The handler ends the process with status 2.
            assertEquals(2, exited.get())
        } finally {
            // Runs even when an assertion fails: a no-op handler first, then a settle while exits
            // are still refused, and only then the earlier security manager comes back.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            TvRun.settle(500)
            System.setSecurityManager(previous)
        }
        // The exception reached Crashlytics' recorded list under its message.
        assertTrue(FirebaseCrashlytics.getInstance().recorded.any { it.message == "boom" })
        // All queued starts are drained and the one whose errorDetails holds the message is
        // picked, since other activities may have been started too.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val intent = started.first { it.getStringExtra("errorDetails")?.contains("boom") == true }
        assertEquals(CrashActivity::class.java.name, intent.component?.className)
        val report = intent.getStringExtra("errorDetails")!!
        // The report carries the app version line and the exception's string form.
        assertTrue(report, report.contains("App version: 1.0.154 (154)") && report.contains("java.lang.IllegalStateException: boom"))

        val crash = Robolectric.buildActivity(CrashActivity::class.java, intent).setup()
        assertTrue(TvRun.texts(crash.get().window.decorView).contains(report))
        // The copy button puts the exact report text on the clipboard as its first item.
        findButton(crash.get(), "Копировать").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertNotNull(clip)
        assertEquals(report, clip!!.getItemAt(0).text.toString())
        // The restart button opens the collections screen.
        findButton(crash.get(), "Перезапустить").performClick()
        assertEquals("ru.rentaza.num.activity.collections.CollectionsActivity", shadowOf(crash.get()).nextStartedActivity.component?.className)
    }

    /**
     * Depth-first search of the view tree for a button whose text matches ignoring case; the !!
     * throws NullPointerException when none does.
     */
    private fun findButton(activity: android.app.Activity, text: String): Button {
        fun find(v: android.view.View): Button? = when {
            v is Button && v.text.toString().equals(text, true) -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }
}
