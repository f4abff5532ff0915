/*
 * Base class for the app's screens: it wraps the base context with setLanguage, runs ThemeUtil's
 * onCreate and onResume hooks ahead of the framework's own, reapplies language and density
 * settings on creation and on every configuration change, and forces fade animations for activity
 * transitions.
 */
package ru.rentaza.num.activity

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.rentaza.num.activity.utils.applyFadeTransition
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.utils.ThemeUtil

abstract class BaseActivity : AppCompatActivity() {
    private val themeUtil = ThemeUtil()

    override fun attachBaseContext(newBase: Context) {
        val context = newBase.setLanguage()
        super.attachBaseContext(context)
    }

    override fun finish() {
        super.finish()
        // Goes through the override below, so the close transition always fades.
        this.applyFadeTransition(Activity.OVERRIDE_TRANSITION_CLOSE)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so it runs before the framework restores saved state.
        themeUtil.onCreate(this)
        super.onCreate(savedInstanceState)
        applyConfiguration()
    }


    override fun onResume() {
        themeUtil.onResume(this)
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can bring back system values, so language and density are
        // reapplied after the base class handles it.
        applyConfiguration()
    }

    // Always use fade animations regardless of the requested ones
    override fun overrideActivityTransition(
        overrideType: Int,
        enterAnim: Int,
        exitAnim: Int,
    ) {
        // overrideType is passed through unchanged while enterAnim and exitAnim are ignored.
        super.overrideActivityTransition(
            overrideType,
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }

    private fun applyConfiguration() {
        setLanguage()
        setDensity()
    }


}
