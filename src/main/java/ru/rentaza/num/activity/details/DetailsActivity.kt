/*
 * Hosts the details screen for one entity and maps remote-control keys and swipes to actions.
 * Language and density are applied to the base context, and again in onCreate and on every
 * configuration change. Other code sets the public fields, which drive neighbour navigation and
 * trailer playback. Moving to a neighbour starts a new details activity, then finishes this one
 * after LOAD_DELAY. If the license is not accepted, the dialog closes the screen when it reports
 * refusal.
 */
package ru.rentaza.num.activity.details

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.rentaza.num.R
import ru.rentaza.num.activity.dialogs.LicenseDialog
import ru.rentaza.num.activity.utils.SwipeNavigator
import ru.rentaza.num.activity.utils.applyFadeTransition
import ru.rentaza.num.activity.utils.hideSystemUI
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.app.App
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil
import ru.rentaza.num.utils.Utils

class DetailsActivity : FragmentActivity() {
    private val themeUtil by lazy { ThemeUtil() }
    private val swipeNavigator by lazy { SwipeNavigator(this) }

    /**
     * An empty value turns off neighbour navigation; both navigation key handlers check it first.
     */
    var providerName = ""
    var positionProvider = -1
    var currEntity: Entity? = null
    var nextEntity: TmdbId? = null
    var prevEntity: TmdbId? = null

    override fun attachBaseContext(newBase: Context) {
        newBase.setLanguage()
        newBase.setDensity()
        super.attachBaseContext(newBase)
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        // Applied on every finish, including the delayed one after neighbour navigation.
        applyFadeTransition(Activity.OVERRIDE_TRANSITION_CLOSE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, ahead of any view creation.
        themeUtil.onCreate(this)
        super.onCreate(savedInstanceState)
        applyConfiguration()
        setContentView(R.layout.activity_details)
        hideSystemUI()
        // The check runs on every creation until the license is accepted. A false callback result
        // closes the activity, and true leaves it open.
        if (!Prefs.acceptLicense())
            LicenseDialog(this).show {
                if (!it) {
                    finish()
                }
            }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration()
    }

    @Suppress("DEPRECATION")
    override fun onPause() {
        super.onPause()
        applyFadeTransition(Activity.OVERRIDE_TRANSITION_CLOSE)
    }

    override fun onResume() {
        themeUtil.onResume(this)
        super.onResume()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A swipe the navigator consumes stops here, so child views never receive that event.
        if (swipeNavigator.onTouchEvent(event)) return true
        return super.dispatchTouchEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> {
                Utils.startSettings()
                return true
            }

            KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_SEARCH -> {
                Utils.openSearch()
                return true
            }

            // Play/pause is only swallowed on key down; the trailer starts on key up, so holding
            // the key does not launch it repeatedly.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> return true

            // Previous-style keys and page-down go back, while next-style keys and page-up go
            // forward. Without a provider the key is still consumed and nothing happens.
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_PAGE_DOWN -> {
                if (providerName.isNotEmpty()) handleEntityNavigation(prevEntity)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_PAGE_UP -> {
                if (providerName.isNotEmpty()) handleEntityNavigation(nextEntity)
                return true
            }

            KeyEvent.KEYCODE_PROG_YELLOW -> {
                Utils.openFavorites()
                return true
            }

            KeyEvent.KEYCODE_PROG_BLUE -> {
                Utils.openHistory()
                return true
            }

            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // The key-ups of all keys that onKeyDown handles are consumed, so the default handler
            // never sees half of a press.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> return true
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                playFirstTrailer()
                return true
            }

            else -> return super.onKeyUp(keyCode, event)
        }
    }

    private fun applyConfiguration() {
        this.setLanguage()
        setDensity()
    }

    /**
     * A null neighbour does nothing, and this screen stays open.
     */
    private fun handleEntityNavigation(entity: TmdbId?) {
        entity?.let {
            startActivity(
                Utils.buildPendingIntent(it, providerName),
                ActivityOptions.makeCustomAnimation(
                    this, android.R.anim.fade_in, android.R.anim.fade_out
                ).toBundle()
            )
            // Finishes this screen LOAD_DELAY (500 ms) after starting the next one. lifecycleScope
            // cancels the delay if this activity is destroyed first.
            lifecycleScope.launch {
                delay(LOAD_DELAY)
                finish()
            }
        }
    }

    private fun playFirstTrailer() {
        // Only the first video's link is used; a null anywhere in the chain makes this a no-op.
        currEntity?.videos?.results?.firstOrNull()?.link?.let { url ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                App.toast(R.string.error_app_not_found, true)
            }
        }
    }


    companion object {
        const val LOAD_DELAY = 500L
    }
}
