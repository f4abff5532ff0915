/*
 * JobService started by the periodic job that Scheduler registers; onStartJob runs
 * Scheduler.updateContent(true) on a background coroutine and releases the job with jobFinished.
 * isJobComplete lets onStopJob request a retry only while that work is still running.
 */
package ru.rentaza.num.shedulers

import android.app.job.JobParameters
import android.app.job.JobService

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CardJobService : JobService() {
    private val isJobComplete = AtomicBoolean(false)
    private val jobScope = CoroutineScope(Dispatchers.Default)

    override fun onStartJob(params: JobParameters): Boolean {
        isJobComplete.set(false)
        jobScope.launch {
            try {
                Scheduler.updateContent(true)
            } catch (e: Exception) {
            } finally {
                isJobComplete.set(true)
                // Passing false asks for no reschedule; because this sits in finally, an exception
                // from the update still releases the job.
                jobFinished(params, false)
            }
        }
        // Return true to indicate that we've started work asynchronously
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Return true if the job was stopped before it could be completed
        return !isJobComplete.get()
    }

    override fun onDestroy() {
        super.onDestroy()
        jobScope.cancel()
    }
}
