/*
 * An IntentService that refreshes recommendations through RecommendationsService for each intent
 * it handles; Scheduler's alarm PendingIntent targets it.
 */
package ru.rentaza.num.shedulers

import android.app.IntentService
import android.content.Intent

import ru.rentaza.num.recommendations.RecommendationsService

class CardAlarmManager : IntentService("CardAlarmManager") {
    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        RecommendationsService.updateRecommendations()
    }
}
