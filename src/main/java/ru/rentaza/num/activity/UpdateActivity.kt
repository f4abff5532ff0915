package ru.rentaza.num.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.updater.Updater

/** Offers the newer version that Updater found: its changes, and Install with a progress bar. */
class UpdateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        val install = findViewById<Button>(R.id.btnInstall)
        install.setOnClickListener { startInstall(install) }
        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        lifecycleScope.launch {
            val version = withContext(Dispatchers.IO) { Updater.getVersion() }
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.info_about_ver, version)
            findViewById<TextView>(R.id.tvOverview).text = Updater.getOverview()
            install.setText(R.string.install)
            install.isEnabled = version.isNotEmpty()
            install.requestFocus()
        }
    }

    private fun startInstall(install: Button) {
        val progress = findViewById<ProgressBar>(R.id.pbUpdate)
        install.isEnabled = false
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Updater.installNewVersion { percent ->
                    runOnUiThread { progress.progress = percent }
                }
            } catch (e: Exception) {
                App.toast(getString(R.string.error_get_data) + ": " + (e.message ?: e.toString()), true)
            }
            withContext(Dispatchers.Main) { install.isEnabled = true }
        }
    }
}
