/*
 * Drives background content refresh on Android TV only. scheduleUpdate either registers a
 * persisted periodic job for CardJobService or starts one immediate coroutine refresh, and both
 * paths end in updateContent. That method uses recommendations below API 26 and release channels
 * otherwise, and an atomic flag stops overlapping runs. cancelAll drops registered jobs and the
 * pending immediate coroutine.
 */
package ru.rentaza.num.shedulers

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.rentaza.num.app.App
import ru.rentaza.num.channels.ReleasesChannels
import ru.rentaza.num.recommendations.RecommendationsService
import ru.rentaza.num.utils.Utils

object Scheduler {
    private const val TAG = "Scheduler"
    private const val CARD_UPDATE_INTERVAL_MINUTES = 15L
    private const val CARDS_JOB_ID = 0

    /**
     * Shared by the job service and the immediate coroutine; a caller that loses the compareAndSet
     * returns without refreshing.
     */
    private val isUpdateContent = AtomicBoolean(false)
    private val schedulerScope = CoroutineScope(Dispatchers.Default)
    /**
     * Holds only the latest immediate-update coroutine for cancelAll; each new request replaces
     * the reference without cancelling the previous one.
     */
    private var updateJob: Job? = null

    fun scheduleUpdate(sched: Boolean) {
        if (!Utils.isAndroidTV()) return
        Utils.debugLog(TAG, "scheduleUpdate(sched: $sched)")
        scheduleJob(sched)
    }

    fun updateContent(sync: Boolean) {
        if (!Utils.isAndroidTV()) return
        if (!isUpdateContent.compareAndSet(false, true)) return

        try {
            // Only update recommendations for API < 26
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                RecommendationsService.updateRecommendations()
            else
                ReleasesChannels.update(sync)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating content", e)
        } finally {
            // Cleared in finally so a thrown exception cannot leave the flag set and block every
            // later refresh.
            isUpdateContent.set(false)
        }
    }

    private fun scheduleJob(sched: Boolean) {
        val context = App.getContext()
        val jobScheduler = context.getSystemService(JobScheduler::class.java)

        if (jobScheduler == null) {
            Log.e(TAG, "JobScheduler not available")
            return
        }

        try {
            val componentName = ComponentName(context, CardJobService::class.java)
            // CARDS_JOB_ID is fixed, so scheduling again replaces the existing job instead of
            // adding another; the 15-minute period becomes 900000 ms.
            val info = JobInfo.Builder(CARDS_JOB_ID, componentName).apply {
                setPeriodic(TimeUnit.MINUTES.toMillis(CARD_UPDATE_INTERVAL_MINUTES))
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                setPersisted(true)
                setRequiresDeviceIdle(false)
                setRequiresCharging(false)
            }.build()

            // With sched false the job is not registered, and a single refresh runs right away on
            // schedulerScope.
            if (sched) {
                jobScheduler.schedule(info)
            } else {
                updateJob = schedulerScope.launch {
                    Utils.debugLog(TAG, "Immediate content update requested")
                    updateContent(true)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling jobs", e)
        }
    }

    private fun scheduleAlarm() {
        val context = App.getContext()
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmMgr == null) {
            Log.e(TAG, "AlarmManager not available")
            return
        }

        try {
            val alarmIntent = PendingIntent.getService(
                context,
                0,
                Intent(context, CardAlarmManager::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Starts CardAlarmManager about hourly from now on elapsed time, without waking the
            // device.
            alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR,
                alarmIntent
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling alarms", e)
        }
    }

    fun cancelAll() {
        val context = App.getContext()
        // If JobScheduler is null, this call is skipped; otherwise cancelAll removes every job the
        // app has registered, not only CARDS_JOB_ID.
        context.getSystemService(JobScheduler::class.java)?.cancelAll()
        updateJob?.cancel()
    }
}
