package ru.rentaza.num.activity.collections

import android.content.Intent

import ru.rentaza.num.activity.UpdateActivity
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.updater.Updater
import ru.rentaza.num.utils.Prefs

/**
 * Проверяет наличие обновления; при первом запуске планирует проверку обновлений
 */
fun CollectionsFragment.checkForUpdates() {
    if (Updater.check()) {
        val activity = requireActivity()
        val intent = Intent(activity, UpdateActivity::class.java)
        // The check runs in an IO task: the screen is started on the main thread, where its views are.
        activity.runOnUiThread { activity.startActivity(intent) }
    } else if (Prefs.firstRun()) {
        Scheduler.scheduleUpdate(true)
    }
}
