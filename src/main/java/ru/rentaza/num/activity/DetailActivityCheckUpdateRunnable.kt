/*
 * Runs the update check on a new background thread and, if Updater.check returns true, opens
 * UpdateActivity from the given DetailActivity.
 */
package ru.rentaza.num.activity

import android.content.Intent
import kotlin.concurrent.thread
import ru.rentaza.num.updater.Updater

class DetailActivityCheckUpdateRunnable(
    private val activity: DetailActivity
) : Runnable {
    override fun run() {
        thread {
            if (Updater.check()) {
                val intent = Intent(activity, UpdateActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }
}
