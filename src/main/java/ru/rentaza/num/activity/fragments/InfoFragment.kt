/*
 * Builds the settings' about page: a version frame holding the info layout and the about layout,
 * whose text gets the app's version and whose link buttons each open a QR dialog. A button stays
 * visible only if its view id has an entry in links. Each visible button is dimmed to
 * SettingsActivity.buttonsAlpha and turns fully opaque while focused. Focus starts on the first
 * link button once the view exists.
 */
package ru.rentaza.num.activity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.dialogs.QRDialog
import ru.rentaza.num.databinding.SettingsAboutBinding
import ru.rentaza.num.databinding.SettingsInfoBinding
import ru.rentaza.num.databinding.SettingsVersionBinding
import ru.rentaza.num.utils.Utils

/**
 * About the app: its version and description beside the links of its authors, each shown as a QR
 * code to open on a phone.
 */
class InfoFragment : Fragment() {
    /**
     * Keyed by view id; a button with no entry here is hidden in onCreateView.
     */
    private val links = mapOf(
        R.id.telegram to "https://t.me/example_channel",
        R.id.yandex to "https://money.yandex.ru/to/000000000000000"
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val version = SettingsVersionBinding.inflate(inflater, container, false)
        SettingsInfoBinding.inflate(inflater, version.flInfo, true)
        val about = SettingsAboutBinding.inflate(inflater, version.flAbout, true)

        // versionName can be null, which shows as an empty version.
        val versionName = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: ""
        about.tvTelegram.text = getString(R.string.info_about_ver, versionName)
        // The description line is added only when Utils.isISBOX() holds.
        if (Utils.isISBOX()) about.tvTelegram.append("\n" + getString(R.string.info_about_text))

        val alpha = SettingsActivity.buttonsAlpha
        listOf<ImageView>(about.telegram, about.yandex, about.boosty, about.tbank).forEach { button ->
            val link = links[button.id]
            if (link == null) {
                button.visibility = View.GONE
                return@forEach
            }
            button.alpha = alpha
            button.setOnFocusChangeListener { _, focused -> button.alpha = if (focused) 1f else alpha }
            // Each click opens a new dialog for that button's own link.
            button.setOnClickListener { QRDialog(requireContext()).show(link) }
        }
        about.root.findViewById<View>(R.id.paypal)?.visibility = View.GONE
        return version.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.telegram)?.requestFocus()
    }
}
