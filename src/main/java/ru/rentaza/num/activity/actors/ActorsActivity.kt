/*
 * Shows the activity_actors layout full screen, applying language and density to the base context
 * before attachment and again to the activity on creation and on every configuration change. Every
 * touch goes to the swipe navigator first, and both finishing and pausing apply the close fade
 * transition.
 */
package ru.rentaza.num.activity.actors

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent

import androidx.fragment.app.FragmentActivity

import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.SwipeNavigator
import ru.rentaza.num.activity.utils.applyFadeTransition
import ru.rentaza.num.activity.utils.hideSystemUI
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.utils.ThemeUtil

class ActorsActivity : FragmentActivity() {
    private val themeUtil = ThemeUtil()
    /**
     * Built lazily, so it is created on the first dispatched touch, once the activity already
     * exists.
     */
    private val swipeNavigator by lazy {
        SwipeNavigator(this)
    }

    override fun attachBaseContext(newBase: Context) {
        newBase.setLanguage()
        newBase.setDensity()
        super.attachBaseContext(newBase)
    }

    override fun finish() {
        super.finish()
        this.applyFadeTransition(Activity.OVERRIDE_TRANSITION_CLOSE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        themeUtil.onCreate(this)
        super.onCreate(savedInstanceState)
        applyConfiguration()
        setContentView(R.layout.activity_actors)
        hideSystemUI(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch the navigator consumes returns true here and never reaches the layout's views.
        if (swipeNavigator.onTouchEvent(ev))
            return true
        return super.dispatchTouchEvent(ev)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration()
    }

    override fun onPause() {
        super.onPause()
        this.applyFadeTransition(Activity.OVERRIDE_TRANSITION_CLOSE)
    }

    override fun onResume() {
        themeUtil.onResume(this)
        super.onResume()
    }

    /**
     * Called after creation and on each configuration change to reapply to the activity the
     * settings first applied to the base context.
     */
    private fun applyConfiguration() {
        this.apply {
            setLanguage()
            setDensity()
        }
    }
}
