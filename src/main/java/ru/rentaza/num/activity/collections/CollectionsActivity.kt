/*
 * Hosts the collections screen's fragments and sets up locale and density on attach, on create and
 * on each configuration change. Back presses, key events and touches go first to SwipeNavigator or
 * to each CollectionsFragment, and fall back to default handling only when none consumes them.
 * Back handling runs in a fixed order: fragment-local navigation, then a back-stack pop unless a
 * wait screen shows, then the exit policy from Prefs. The exit policy is either a double press
 * within 2 s or a long press. startSpeech wraps the Speech library and forwards partial and final
 * text to the caller.
 */
package ru.rentaza.num.activity.collections

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.gotev.speech.GoogleVoiceTypingDisabledException
import net.gotev.speech.Speech
import net.gotev.speech.SpeechDelegate
import net.gotev.speech.SpeechRecognitionNotAvailable
import net.gotev.speech.ui.SpeechProgressView
import java.util.Locale
import ru.rentaza.num.R
import ru.rentaza.num.activity.dialogs.LicenseDialog
import ru.rentaza.num.activity.utils.SwipeNavigator
import ru.rentaza.num.activity.utils.applyFadeTransition
import ru.rentaza.num.activity.utils.hideSystemUI
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.activity.wait.WaitFragment
import ru.rentaza.num.app.App
import ru.rentaza.num.tmdb.Urls
import ru.rentaza.num.utils.Permission
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil
import ru.rentaza.num.utils.Utils

class CollectionsActivity : FragmentActivity() {
    // Flag to indicate we're returning from settings
    var returningFromSettings = false
    /**
     * Runs on the main thread, and its SupervisorJob keeps one failed child from cancelling the
     * others. onDestroy cancels it, which also drops a pending exitBack reset.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val themeUtil = ThemeUtil()
    /**
     * Set by the first exit-eligible back press and cleared 2000 ms later; a second press while it
     * is true ends the process.
     */
    internal var exitBack = false

    // Back навигация через OnBackPressedDispatcher
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Проверяем все коллекции фрагменты на локальную навигацию
            for (fragment in supportFragmentManager.fragments) {
                // Every CollectionsFragment is asked in FragmentManager order; the first one
                // returning true has consumed the press and ends the chain.
                if (fragment is CollectionsFragment && fragment.onBackPressed()) {
                    return
                }
            }
            
            // A visible wait screen blocks the pop. A press that pops goes back one screen only,
            // so it does not count towards the exit below.
            if (supportFragmentManager.backStackEntryCount > 0 && !isLoading()) {
                supportFragmentManager.popBackStack()
                return
            }

            // Обработка выхода из приложения
            if (!Prefs.exitByLongClick()) {
                // Example: a press at 0 s shows the toast, and a press at 1.5 s exits. A press at
                // 2.5 s only shows the toast again, because the flag was reset at 2 s.
                if (exitBack) {
                    finish()
                    // finish only schedules the close; exitProcess(0) then ends the whole process
                    // at once.
                    exitProcess(0)
                } else {
                    exitBack = true
                    App.toast(R.string.double_back)
                    scope.launch {
                        kotlinx.coroutines.delay(2000)
                        exitBack = false
                    }
                }
            }
        }
    }

    /**
     * Lazy, so the navigator is built on the first dispatched touch, after the activity exists.
     */
    private val swipeNavigator: SwipeNavigator by lazy {
        SwipeNavigator(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // Applied to the base context before super so that the activity's resources resolve with
        // the chosen language and density.
        setLanguage(newBase)
        setDensity(newBase)
        super.attachBaseContext(newBase)
    }
    override fun finish() {
        super.finish()
        // Called after super.finish so this close transition replaces the default one.
        applyFadeTransition(this, Activity.OVERRIDE_TRANSITION_CLOSE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        themeUtil.onCreate(this)
        super.onCreate(savedInstanceState)
        applyConfiguration()
        setContentView(R.layout.activity_collections)
        hideSystemUI(this)

        // Registered with this activity as lifecycle owner, so the callback is only active while
        // the activity is at least started.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        if (!Prefs.acceptLicense()) {
            // A false result, meaning the license was declined, finishes the activity.
            LicenseDialog(this).show {
                if (!it)
                    finish()
            }
        }

        if (Utils.isISBOX()) {
            // show warning message
            thread {
                // close app after 2 min
                Thread.sleep(2 * 60 * 1000)
                exitProcess(0)
            }
            // Pressing OK only cancels the dialog; the sleeping thread started above still ends
            // the process.
            val alert = AlertDialog.Builder(this).apply {
                setTitle("Важное сообщение!")
                setMessage("Ваш провайдер - ТЕЛЕКОМ-ПРИМЕР использует нелегально ПО, с автором не было договоренности.\nЧтобы решить проблему, позвоните Вашему провайдеру по телефонам: 8(800)000-00-01, 8(800)000-00-02.\nПрограмма закроется через минуту")
                setPositiveButton("ОК") { dialog, _ ->
                    dialog.cancel()
                }
            }
            alert.show()
        }

        // Runs off the main thread in lifecycleScope, so the job is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            Urls.refresh()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration()
    }

    override fun onResume() {
        themeUtil.onResume(this)
        super.onResume()

        // Restore last position when returning from settings
        if (returningFromSettings) {
            returningFromSettings = false
            // Only the fragment in the collections_fragment container is restored; the as? cast
            // gives null if it is missing or of another type, and then nothing happens.
            val fragment = supportFragmentManager.findFragmentById(R.id.collections_fragment) as? CollectionsFragment
            fragment?.restoreLastPosition()
        }
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent makes later getIntent calls return the newest intent instead of the one that
        // launched the activity.
        super.onNewIntent(intent)
        // Update the intent to the new one
        setIntent(intent)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The navigator sees every touch first, and returning true here hides the event from all
        // views.
        if (swipeNavigator.onTouchEvent(ev)) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Menu and Info open settings on key up, while onKeyDown swallows their down events so
            // that only one action fires.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> {
                Utils.startSettings()
                return true
            }
        }
        // Пытаемся перехватить action.up события в дочерних фрагментах
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is CollectionsFragment) {
                // The first CollectionsFragment that returns true consumes the key; otherwise the
                // default handling runs.
                if (fragment.onKeyUp(keyCode))
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> return true
        }
        
        // Пытаемся перехватить action.down события в дочерних фрагментах
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is CollectionsFragment) {
                if (fragment.onKeyDown(keyCode))
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        // Only exits when the long-press preference is on; otherwise the event goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && Prefs.exitByLongClick()) {
            finish()
            exitProcess(0)
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Applies the close transition on every pause, not just when finishing.
        applyFadeTransition(this, Activity.OVERRIDE_TRANSITION_CLOSE)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        try {
            // Any exception from shutdown is swallowed so that destruction always completes.
            Speech.getInstance()?.shutdown()
        } catch (_: Exception) {
        }
    }

    private fun applyConfiguration() {
        setLanguage(this)
        setDensity(this)
    }

    private fun isLoading(): Boolean {
        for (f in supportFragmentManager.fragments) {
            if (f is WaitFragment)
                // A wait screen counts as loading only when it is both visible and menu-visible;
                // either flag false lets back pop the stack.
                if (f.isVisible && f.isMenuVisible)
                    return true
        }
        return false
    }

    /**
     * Returns false without listening when audio permission is missing, recognition is unavailable
     * or voice typing is disabled, and true once listening has started. onSpeech receives the
     * text, whether it is final, and the success flag.
     */
    fun startSpeech(
        msg: String,
        speechProgressView: SpeechProgressView,
        onSpeech: (msg: String, end: Boolean, success: Boolean) -> Unit
    ): Boolean {
        if (Permission.isRecordAudioPermissionGranted(this)) {
            try {
                Speech.init(applicationContext, packageName)?.apply {
                    // Uses App.lang and App.country only when both are non-empty; if either is
                    // empty, the device default locale is used.
                    setLocale(if (App.lang.isNotEmpty() && App.country.isNotEmpty()) Locale(App.lang, App.country) else Locale.getDefault())
                    startListening(speechProgressView, object : SpeechDelegate {
                        // Holds per-session state: it starts true and turns false only on an empty
                        // final result, so partial results always report true.
                        private var success = true
                        override fun onStartOfSpeech() {
                            Log.i("speech", "speech recognition is now active. " + msg)
                        }

                        override fun onSpeechPartialResults(results: MutableList<String>) {
                            val str = StringBuilder()
                            // Example: the partials ["hello", "world"] build "hello world ", which
                            // trim turns into "hello world".
                            results.forEach { s -> str.append(s).append(" ") }
                            Log.i("speech", "partial result: " + str.toString().trim())
                            onSpeech.invoke(str.toString().trim(), false, success)
                        }

                        override fun onSpeechRmsChanged(value: Float) {}

                        override fun onSpeechResult(result: String) {
                            Log.i("speech", "result: " + result)
                            if (result.isEmpty())
                                success = false
                            onSpeech.invoke(result, true, success)
                        }
                    })
                }
            } catch (exc: SpeechRecognitionNotAvailable) {
                Log.e("speech", "Speech recognition is not available on this device!")
                // Only this failure shows a toast; the voice-typing case below only logs.
                App.toast(getString(R.string.search_no_voice_recognizer), true)
                return false
            } catch (exc: GoogleVoiceTypingDisabledException) {
                Log.e("speech", "Google voice typing must be enabled!")
                return false
            }
        } else {
            return false
        }
        return true
    }
}
