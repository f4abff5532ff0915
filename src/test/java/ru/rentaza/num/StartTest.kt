package ru.rentaza.num

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.rentaza.num.activity.collections.CollectionsActivity

/**
 * The README's start command: the app starts on a TV against the stand-ins, shows the launcher
 * activity (behind the licence dialog on a first run) and leaves a PNG of the screen and its texts
 * in target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class StartTest {
    @Test
    fun firstRunShowsTheLicenceOverTheHomeScreen() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        TvRun.start()
        Robolectric.buildActivity(CollectionsActivity::class.java).setup().use { controller ->
            TvRun.settle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            val texts = TvRun.texts(controller.get().window.decorView) + TvRun.texts(dialog.window!!.decorView)
            File("target/screens").mkdirs()
            File("target/screens/start.txt").writeText(texts.joinToString("\n"))
            TvRun.shoot(controller.get(), "start", dialog)
            println("START texts: $texts")
            assertTrue(texts.contains(controller.get().getString(R.string.license_agreement)))
        }
    }
}
