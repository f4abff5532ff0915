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
        val intent = Intent(requireActivity(), UpdateActivity::class.java)
        startActivity(intent)
    } else if (Prefs.firstRun()) {
        Scheduler.scheduleUpdate(true)
    }
}
