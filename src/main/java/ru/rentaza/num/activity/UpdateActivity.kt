package ru.rentaza.num.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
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
    lateinit var title: TextView
    lateinit var overview: TextView
    lateinit var progress: ProgressBar
    lateinit var install: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = (24 * resources.displayMetrics.density).toInt()
        title = TextView(this).apply { textSize = 24f; setTextColor(getColor(R.color.tv_white)) }
        overview = TextView(this).apply { setTextColor(getColor(R.color.white_70)) }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        install = Button(this).apply {
            setOnClickListener { startInstall() }
        }
        val cancel = Button(this).apply {
            setText(android.R.string.cancel)
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(title)
            addView(ScrollView(this@UpdateActivity).apply { addView(overview) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(progress)
            addView(LinearLayout(this@UpdateActivity).apply {
                gravity = Gravity.END
                addView(install)
                addView(cancel)
            })
        })
        lifecycleScope.launch {
            val version = withContext(Dispatchers.IO) { Updater.getVersion() }
            title.text = getString(R.string.info_about_ver, version)
            overview.text = Updater.getOverview()
            install.setText(R.string.install)
            install.isEnabled = version.isNotEmpty()
            install.requestFocus()
        }
    }

    private fun startInstall() {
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
