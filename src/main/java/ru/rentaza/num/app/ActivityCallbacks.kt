/*
 * Lifecycle callbacks that track the latest created, started or resumed activity, and count the
 * started activities not yet stopped.
 */
package ru.rentaza.num.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Follows the app's activities: the one in front, and how many are started. */
class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    var currentActivity: Activity? = null
        private set
    var numStarted = 0
        private set

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        // Rises on each start and falls on each stop, so zero means every started activity has
        // stopped.
        numStarted++
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        numStarted--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the destroyed activity is the current one, so a newer activity is
        // kept.
        if (currentActivity === activity) currentActivity = null
    }
}
