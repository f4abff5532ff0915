/*
 * Builds the retracker settings screen from R.xml.retracker_preference and wires its preferences
 * to background work. onCreatePreferences inflates the XML and then sets up the Jackett key
 * summary and the numparser visibility. onViewCreated adds change listeners that run network calls
 * on lifecycleScope with Dispatchers.IO. Those listeners write the fetched Jackett key into Prefs
 * and report the TorrServer check through App.toast.
 */
package ru.rentaza.num.activity.fragments

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.retrackers.jackett.Jackett
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class RetrackerFragment : AppSettingsFragment() {

    /**
     * The coroutines run on lifecycleScope, so any still-running request is cancelled when the
     * fragment's lifecycle ends.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findPreference<Preference>("jackett_host")?.also { jhost ->
            findPreference<Preference>("jackett_key")?.also { jkey ->
                // Changing the Jackett host re-reads its API key
                jhost.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Jackett() is built inside the IO coroutine, so its apiKey read stays off
                        // the main thread.
                        val key = Jackett().apiKey
                        // An empty result is not saved, so the key already stored in Prefs stays.
                        if (key.isNotEmpty())
                            Prefs.jackettKey = key
                        // The summary is a UI change, so it switches back to the main thread.
                        withContext(Dispatchers.Main) { jkey.summary = key }
                    }
                    // The listener returns true at once, so the new host is accepted whether or
                    // not the key lookup later succeeds.
                    return@OnPreferenceChangeListener true
                }

                // Checks the new TorrServer address through its /echo endpoint
                findPreference<Preference>("torrserver_parser_link")?.also { link ->
                    link.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, host ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            try {
                                var str = host as String
                                str = str.takeIf { it.isNotEmpty() }?.let {
                                    val url = it.takeIf { it.startsWith("http") } ?: "http://$it"
                                    url.trimEnd('/')
                                } ?: str

                                // ignoreContentType lets Jsoup accept a plain-text reply, and the
                                // 5000 ms timeout limits how long an unreachable host can block.
                                val echo = Jsoup.connect(Utils.removeFullControlChar(str).trim() + "/echo")
                                        .ignoreContentType(true)
                                        .timeout(5000)
                                        .execute()
                                        .body()
                                App.toast("TorrServer $echo")
                            } catch (e: Exception) {
                                // Timeouts, bad URLs and failed connections all end here, and the
                                // exception message is shown in the toast.
                                App.toast(getString(R.string.error) + ": " + e.message)
                            }
                        }
                        return@OnPreferenceChangeListener true
                    }
                }
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.retracker_preference)
        // initPrefsUI has to run after the XML is added, because findPreference only finds
        // inflated preferences.
        initPrefsUI()
    }

    private fun initPrefsUI() {
        findPreference<Preference>("jackett_key")?.also { jkey ->
            Prefs.jackettKey.takeIf { it.isNotBlank() }?.also {
                jkey.summary = it
            }
            jkey.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newVal ->
                jkey.summary = newVal as CharSequence
                return@OnPreferenceChangeListener true
            }
            findPreference<Preference>("numparser")?.also {
                // The numparser entry is shown only when Prefs.dataSourceLink is set.
                it.isVisible = Prefs.dataSourceLink.isNotBlank()
            }
        }
    }
}
