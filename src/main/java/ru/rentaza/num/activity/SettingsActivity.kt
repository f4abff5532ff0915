/*
 * Hosts the settings UI in a translucent activity, placing preference fragments in a main
 * container and full-screen fragments in a separate immersive container. Intent extras pick the
 * first screen. Preference clicks push fragments onto the back stack, and a back callback pops
 * them, fixes the title and refocuses the preference that opened the sub-screen. A VPN helper
 * follows the activity's resume, pause and destroy. Two companion flags, cleared in onCreate and
 * set through the companion setters, make onStop schedule an update or relaunch the app's top
 * activity.
 */
package ru.rentaza.num.activity

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView

import ru.rentaza.num.R
import ru.rentaza.openvpn.VPNActivityService
import ru.rentaza.num.activity.fragments.InfoFragment
import ru.rentaza.num.activity.fragments.NumSettingsFragment
import ru.rentaza.num.activity.fragments.TorrServeFragment
import ru.rentaza.num.activity.utils.convertActivityToTranslucent
import ru.rentaza.num.activity.utils.hideSystemUI
import ru.rentaza.num.app.App
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.utils.Utils

/**
 * Implements both preference callbacks so that preference fragments hand every screen change to
 * this activity instead of navigating on their own.
 */
class SettingsActivity : BaseActivity(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
    PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. On a grant the activity is recreated so the screens are rebuilt; a
     * denial does nothing.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                recreate()
            }
        }

    /** The VPN screen's link to the VPN engine, bound while this activity is in front. */
    var numVPNActivityService: VPNActivityService? = null
        private set

    /**
     * True only while the back callback runs; while it is set, the two start callbacks leave
     * lastFocusedKey unchanged.
     */
    private var isHandlingBack = false
    /**
     * Key of the preference that last opened a sub-screen. It is never cleared, so every later
     * back press tries to refocus this same key.
     */
    private var lastFocusedKey: String? = null
    /**
     * Holds the settings_title view. It is hidden while a fragment sits in the immersive container
     * and shown again on back.
     */
    private var llSettingsContainer: LinearLayout? = null

    /**
     * Enabled from the start, so it handles every back press in place of the default finish.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            isHandlingBack = true
            if (supportFragmentManager.backStackEntryCount > 0) {
                // The immediate pop makes the fragment list reflect the popped state before
                // updateTitle and restoreFocus read it.
                supportFragmentManager.popBackStackImmediate()
                llSettingsContainer?.visibility = View.VISIBLE
                restoreFocus()
            } else {
                finish()
            }
            // Also runs after finish(); at an empty back stack it just sets the app_settings
            // title.
            updateTitle()
            isHandlingBack = false
        }
    }

    /**
     * Looks up the saved key in the first fragment the manager lists. The lookup is posted so that
     * it runs after the list view has been rebuilt for the restored screen.
     */
    private fun restoreFocus() {
        val key = lastFocusedKey ?: return

        val currentFragment = supportFragmentManager.fragments.firstOrNull()

        if (currentFragment is PreferenceFragmentCompat) {
            val listView = currentFragment.listView ?: return

            listView.post {
                val preference = currentFragment.findPreference<Preference>(key)
                preference?.let {
                    scrollToAndFocusPreference(currentFragment, it)
                }
            }
        }
    }

    /**
     * Maps the preference to its adapter row; NO_POSITION means it is not in the shown list, and
     * then nothing happens. The scroll comes first and the focus is posted again, because a row
     * that was off screen has no view holder until the list lays it out.
     */
    private fun scrollToAndFocusPreference(
        fragment: PreferenceFragmentCompat,
        preference: Preference
    ) {
        val listView = fragment.listView ?: return
        val adapter = listView.adapter as? androidx.preference.PreferenceGroupAdapter ?: return

        val position = adapter.getPreferenceAdapterPosition(preference)

        if (position != RecyclerView.NO_POSITION) {
            listView.post {
                listView.scrollToPosition(position)

                listView.post {
                    listView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }
            }
        }
    }

    /**
     * At the back-stack root the title is always app_settings. A NumSettingsFragment with no
     * screen title keeps the current text, other preference fragments fall back to app_settings,
     * and non-preference fragments always get it.
     */
    private fun updateTitle() {
        val currentFragment = supportFragmentManager.fragments.firstOrNull() ?: return
        val titleView = llSettingsContainer?.findViewById<TextView>(R.id.settings_title)
        if (supportFragmentManager.backStackEntryCount == 0) {
            titleView?.text = getString(R.string.app_settings)
            return
        }
        when (currentFragment) {
            is NumSettingsFragment -> {
                val title = currentFragment.preferenceScreen?.title ?: return
                titleView?.text = title
            }

            is PreferenceFragmentCompat -> {
                val title = currentFragment.preferenceScreen?.title ?: run {
                    titleView?.text = getString(R.string.app_settings)
                    return
                }
                titleView?.text = title
            }

            else -> {
                titleView?.text = getString(R.string.app_settings)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both flags are cleared at each creation, so onStop acts only on changes made during this
        // visit.
        updateOnClose = false
        needRestart = false
        numVPNActivityService = VPNActivityService(this)
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setContentView(R.layout.activity_settings)
        hideSystemUI(this)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // A transparent window plus a translucent activity lets whatever is behind show through.
        // API 30 and later use setTranslucent, older versions use the helper.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setTranslucent(true)
        } else {
            convertActivityToTranslucent(this)
        }

        llSettingsContainer = findViewById(R.id.settings_container)
        // Runs only on first creation; after a configuration change the fragment manager restores
        // its fragments itself, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            val settings = supportFragmentManager.findFragmentByTag(NumSettingsFragment.FRAGMENT_TAG)
                ?: NumSettingsFragment()
            val transaction = supportFragmentManager.beginTransaction()
            // install_torrserve is checked first and wins if both extras are present. Each branch
            // returns without adding the settings fragment, so the back stack is empty and back
            // finishes the activity.
            intent?.let {
                when {
                    it.hasExtra("install_torrserve") -> {
                        llSettingsContainer?.visibility = View.GONE
                        val fragment = TorrServeFragment()
                        transaction.replace(R.id.immersive_fragment_container, fragment).commit()
                        return
                    }

                    it.hasExtra("show_info") -> {
                        llSettingsContainer?.visibility = View.GONE
                        val fragment = InfoFragment()
                        transaction.replace(R.id.immersive_fragment_container, fragment).commit()
                        return
                    }
                }
            }
            llSettingsContainer?.visibility = View.VISIBLE
            // The tag lets onPreferenceStartFragment find this fragment and remove it.
            transaction.replace(R.id.fragment_container, settings, NumSettingsFragment.FRAGMENT_TAG).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        numVPNActivityService?.onResume()
    }

    override fun onDestroy() {
        numVPNActivityService?.cleanup()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        numVPNActivityService?.onPause()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onStop() {
        super.onStop()

        // Neither flag is reset here, so while one stays true every stop repeats its action.
        if (updateOnClose) {
            Utils.debugLog(TAG, "updateOnClose!")
            Scheduler.scheduleUpdate(false)
        }
        if (needRestart) {
            Utils.debugLog(TAG, "needRestart!")
            // Calls the private overload below, not Activity.recreate().
            recreate(packageName)
        }
    }

    /**
     * The fragment is built by class name through the fragment factory, with the preference's
     * extras as arguments. If pref.fragment is null, nothing is committed, but the title still
     * changes and true is returned.
     */
    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference
    ): Boolean {
        Utils.debugLog(TAG, "onPreferenceStartFragment, pref.fragment: " + pref.fragment)
        if (!isHandlingBack) {
            lastFocusedKey = pref.key
        }

        val args = pref.extras
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = pref.fragment?.let {
            supportFragmentManager.fragmentFactory.instantiate(
                classLoader,
                it
            )
        }
        if (fragment != null) {
            fragment.arguments = args
            fragment.setTargetFragment(caller, 0)
            when(fragment) {
                is TorrServeFragment, is InfoFragment -> {
                    supportFragmentManager.findFragmentByTag(NumSettingsFragment.FRAGMENT_TAG)?.let {
                        transaction.remove(it)
                    }
                    llSettingsContainer?.visibility = View.GONE
                    transaction.replace(R.id.immersive_fragment_container, fragment)
                }
                else -> transaction.replace(R.id.fragment_container, fragment)
            }
            transaction.addToBackStack(null)
            transaction.commit()
        }
        if (!pref.title.isNullOrBlank()) {
            llSettingsContainer?.findViewById<TextView>(R.id.settings_title)?.text = pref.title
        }
        return true
    }

    /**
     * Opens a nested screen as a new NumSettingsFragment rooted at the screen's key through
     * ARG_PREFERENCE_ROOT. For a key "network", only that screen's children are shown, and
     * "network" is used as both the fragment tag and the back-stack name.
     */
    override fun onPreferenceStartScreen(
        caller: PreferenceFragmentCompat,
        pref: PreferenceScreen
    ): Boolean {
        Utils.debugLog(TAG, "onPreferenceStartScreen, screen: " + pref.key)
        if (!isHandlingBack) {
            lastFocusedKey = pref.key
        }

        val transaction = supportFragmentManager.beginTransaction()
        val fragment = NumSettingsFragment()
        val bundle = Bundle()
        bundle.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.key)
        fragment.arguments = bundle
        transaction.replace(R.id.fragment_container, fragment, pref.key).addToBackStack(pref.key)
        transaction.commit()
        if (!pref.title.isNullOrBlank()) {
            llSettingsContainer?.findViewById<TextView>(R.id.settings_title)?.text = pref.title
        }
        return true
    }

    /**
     * Close transitions always fade out for both animations, whatever was asked for; other types
     * pass through unchanged.
     */
    override fun overrideActivityTransition(overrideType: Int, enterAnim: Int, exitAnim: Int) {
        if (overrideType == Activity.OVERRIDE_TRANSITION_CLOSE)
            super.overrideActivityTransition(
                overrideType,
                android.R.anim.fade_out,
                android.R.anim.fade_out
            )
        else
            super.overrideActivityTransition(overrideType, enterAnim, exitAnim)
    }

    /**
     * An empty url returns false without launching. Any failure to start, such as no matching
     * activity, shows a toast and returns false. CATEGORY_BROWSABLE limits the match to activities
     * that accept browsable links.
     */
    fun openBrowser(url: String): Boolean {
        if (url.length > 0) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            val uri = Uri.parse(url)
            intent.data = uri
            try {
                startActivity(intent)
            } catch (e: Exception) {
                App.toast(R.string.error_app_not_found)
                return false
            }
            return true
        }
        return false
    }

    /**
     * Checks up to three running tasks. Each task whose top activity is in myPackage is restarted
     * as a fresh task, because CLEAR_TASK wipes the task first. App.context needs NEW_TASK to
     * start an activity. Returns true even when no task matched; a failed Class.forName falls into
     * the generic catch.
     */
    private fun recreate(myPackage: String): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        try {
            val tasks: List<ActivityManager.RunningTaskInfo> = activityManager.getRunningTasks(3)
            for (task in tasks) {
                val className = task.topActivity?.className
                if (myPackage == task.topActivity?.packageName && !className.isNullOrEmpty()) {
                    val intent = Intent(App.context, Class.forName(className)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    }
                    Utils.debugLog(TAG, "[re]start $className")
                    App.context.startActivity(intent)
                }
            }
            return true
        } catch (e: SecurityException) {
            Log.w(TAG, "[re]start: missing GET_TASKS permission", e)
        } catch (e: Exception) {
            Log.e(TAG, "[re]start failed!", e)
        }
        return false
    }

    companion object {
        private const val TAG = "SettingsActivity"
        /**
         * The JvmName on the setter avoids a JVM signature clash between the property setter and
         * the explicit setUpdateOnClose function; needRestart does the same.
         */
        @set:JvmName("updateOnCloseProperty")
        var updateOnClose = false
        @set:JvmName("needRestartProperty")
        var needRestart = false

        /** The opacity of the about screens' buttons that have no focus. */
        const val buttonsAlpha = 0.6f

        /**
         * Sets the flag that onStop checks; it has an effect only if called before this activity
         * stops.
         */
        fun setUpdateOnClose(value: Boolean) {
            updateOnClose = value
        }

        fun setNeedRestart(value: Boolean) {
            needRestart = value
        }
    }
}
