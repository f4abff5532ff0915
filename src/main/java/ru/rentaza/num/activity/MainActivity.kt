/*
 * Shows the settings screen, and on a background thread schedules an update job on first run and
 * opens UpdateActivity when Updater.check returns true. The logo tap deletes every file in
 * cacheDir, including the cache.db and .cache files written by CacheDB and CacheFile.
 */
package ru.rentaza.num.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import ru.rentaza.num.R
import ru.rentaza.num.activity.fragments.SettingFragment
import ru.rentaza.num.app.App
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.updater.Updater
import ru.rentaza.num.utils.Prefs

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation the fragment manager already holds the restored SettingFragment, so
        // adding only when it is empty keeps a single copy.
        if (supportFragmentManager.fragments.size == 0)
            supportFragmentManager.beginTransaction().add(R.id.flSettings, SettingFragment(), "SettingFragment").commit()
        thread {
            if (Prefs.firstRun())
                Scheduler.scheduleUpdate(true)
            if (Updater.check()) {
                val intent = Intent(this, UpdateActivity::class.java)
                // The screen is started on the main thread, where the views it walks are.
                runOnUiThread { startActivity(intent) }
            }
        }

        // Tapping the logo clears the cache directory
        findViewById<ImageView>(R.id.ivLogo)?.setOnClickListener {
            cacheDir.listFiles().forEach {
                it.delete()
            }
            App.toast("Cache cleared")
        }
    }
}
