/*
 * Shows a settings screen for a VPN: the user can connect, disconnect, turn on auto-connect, watch
 * traffic stats and download an .ovpn profile into the public Downloads folder. The work starts in
 * onViewCreated, which sets padding, asks for storage permission, attaches the button and
 * VPN-status listeners to the activity's numVPNActivityService, and then observes its
 * connectionStats. The field isConnected holds the last VPN state, and both updateConnectionUI and
 * updateStatsUI read it. A download runs as a coroutine on the IO dispatcher, writes its file in
 * chunks, and sends progress and the final result to the main thread. Cancelling clears the
 * isDownloading flag and resets the buttons.
 */
package ru.rentaza.num.activity.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.utils.dpToPx
import ru.rentaza.num.activity.utils.getScreenHeight
import ru.rentaza.num.activity.utils.getScreenWidth
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.app.App
import ru.rentaza.num.app.connectTimeout
import ru.rentaza.num.app.readTimeout
import ru.rentaza.num.app.writeTimeout
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.CImageSpan
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.SpanFormat
import ru.rentaza.num.utils.Utils
import ru.rentaza.openvpn.OnVPNStatusChangeListener
import ru.rentaza.openvpn.ProfileAsync
import ru.rentaza.openvpn.VPNActivityService
import ru.rentaza.openvpn.VPNHelper

/**
 * VPN fragment in settings screen
 */
class VpnFragment : Fragment(R.layout.settings_vpn) {

    // VPN state management
    private var isConnected = false

    // Download-related properties
    private val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Holds the running download coroutine so cancelDownload can cancel it; it stays null until
     * the first download starts.
     */
    private var downloadJob: Job? = null
    @Volatile
    private var isDownloading = false

    /**
     * Get appropriate VPN profile URL
     */
    private fun getProfileUrl(): String {
        // The profile URL depends on App.lang, and downloadFileWithProgress and launchVPN both
        // call this each time, so a language change takes effect on the next call.
        return if (App.lang == "uk")
            "https://zaborona.help/openvpn-client-config/zaborona-help_maxroutes.ovpn"
        else
            "https://vpn-profiles.example:8443/antizapret-tcp.ovpn"
    }

    /**
     * The file name follows the same App.lang test as getProfileUrl, so each profile URL is saved
     * under its own name.
     */
    private fun getOvpnFileName(): String {
        return if (App.lang == "uk")
            "zaborona-help.ovpn"
        else
            "antizapret-tcp.ovpn"
    }

    private fun getOvpnFile(): File {
        return File(downloadDir, getOvpnFileName())
    }

    /**
     * Fade transitions are set in onCreate so they are in place before the fragment transaction
     * runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Fade()
        exitTransition = Fade()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs in this order: layout, permission, controls, stats. The stats observer uses
        // viewLifecycleOwner, which exists only once the view has been created.
        setupViewLayout(view)
        requestStoragePermissions()
        setupVpnControls(view)
        setupStatsObserver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops any running download and restores its buttons before the view is gone.
        cancelDownload()
        // The activity's VPN link outlives this view, so it lets go of the listener on its views.
        (activity as? SettingsActivity)?.numVPNActivityService?.setOnVPNStatusChangeListener(null)
    }

    /**
     * Setup view layout and styling
     */
    private fun setupViewLayout(view: View) {
        view.background = android.graphics.drawable.ColorDrawable(
            ContextCompat.getColor(view.context, R.color.dialog_bg)
        )

        // If there is no current activity, both sizes are 0 and 0f/0 gives NaN. NaN fails the >=
        // test below, so the 64dp branch is used.
        val windowWidth = App.currentActivity?.getScreenWidth() ?: 0
        val windowHeight = App.currentActivity?.getScreenHeight() ?: 0
        val aspectRatio = windowWidth.toFloat() / windowHeight

        // Wide screens get less padding. 2340x1080 gives a ratio of about 2.17, so 32dp horizontal
        // and 16dp vertical. 1920x1080 gives about 1.7778, which is just under 1.778, so 64dp on
        // all sides.
        val scale = if (aspectRatio >= 1.778f) 32f else 64f
        val horizontalPadding = view.context.dpToPx(scale)
        val verticalPadding = if (aspectRatio >= 1.778f) horizontalPadding / 2 else horizontalPadding

        view.findViewById<LinearLayout>(R.id.container).setPadding(
            horizontalPadding, verticalPadding, horizontalPadding, verticalPadding
        )
    }

    /**
     * Request storage write permission
     */
    private fun requestStoragePermissions() {
        (activity as? SettingsActivity)?.let { activity ->
            if (ContextCompat.checkSelfPermission(
                    activity.baseContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Only asks when the permission is missing, and uses the activity's launcher, so
                // the result goes back to the activity.
                activity.requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * Setup VPN controls and listeners
     */
    private fun setupVpnControls(view: View) {
        // Without a SettingsActivity or its VPN service, none of the controls get listeners.
        val activity = activity as? SettingsActivity ?: return
        val vpnService = activity.numVPNActivityService ?: return

        // Initialize UI elements
        val downloadBtn: Button? = view.findViewById(R.id.btnDownloadOvpn)
        val cancelBtn: Button? = view.findViewById(R.id.btnCancel)
        val connectBtn: Button? = view.findViewById(R.id.connectVPN)
        val autoConnectSwitch: Switch? = view.findViewById(R.id.autoconnect)
        val connectStateTextView: TextView? = view.findViewById(R.id.tvConnectInfo)
        val ctx = activity.baseContext ?: view.context

        // Download button setup
        downloadBtn?.setOnClickListener {
            // The download starts first and the profile cache is cleared afterwards, while the
            // download is still running in the background.
            startProfileDownload()
            ProfileAsync.clearProfileCache(view.context)
        }

        // Cancel button setup
        cancelBtn?.apply {
            // The cancel button stays hidden until startProfileDownload shows it.
            visibility = View.GONE
            setOnClickListener { cancelDownload() }
        }

        // VPN state observation
        isConnected = vpnService.connStatus
        updateConnectionUI(connectBtn, connectStateTextView)

        // Initialize VPN
        vpnService.launchVPN(getProfileUrl())
        // The listener captures these views; onDestroyView sets it back to null so the service
        // does not keep them after the view is gone.
        vpnService.setOnVPNStatusChangeListener(object : OnVPNStatusChangeListener {
            override fun onProfileLoaded(profileLoaded: Boolean) {
                connectBtn?.isEnabled = profileLoaded

                // Auto-connect logic
                if (Prefs.isAutoConnectVPN && !isConnected && profileLoaded) {
                    // Auto-connect only starts when the preference is on, the VPN is not already
                    // up, and the profile loaded. startVPN runs on the Default dispatcher, off the
                    // main thread.
                    lifecycleScope.launch(Dispatchers.Default) {
                        VPNHelper(ctx).startVPN()
                    }
                }
            }

            override fun onVPNStatusChanged(vpnActivated: Boolean) {
                // setLanguage runs before updateConnectionUI fetches its strings.
                setLanguage(ctx)

                isConnected = vpnActivated
                updateConnectionUI(connectBtn, connectStateTextView)
            }
        })

        // Connect button click
        connectBtn?.setOnClickListener {
            // "Connecting" is shown only when starting from a disconnected state. When connected,
            // the text stays as it is until the status callback updates it.
            if (!isConnected && connectStateTextView != null) connectStateTextView.text =
                ctx.getString(R.string.connecting)
            vpnService.init()
        }

        // Auto-connect toggle
        autoConnectSwitch?.apply {
            // The switch is set to the saved value before its listener is attached, so setting it
            // here does not write the preference back.
            isChecked = Prefs.isAutoConnectVPN
            setOnCheckedChangeListener { _, isChecked ->
                Prefs.isAutoConnectVPN = isChecked
            }
        }
    }

    /**
     * Update UI based on VPN connection state
     */
    internal fun updateConnectionUI(connectBtn: Button?, connectStateTextView: TextView?) {
        // Returns without changes if the fragment is no longer attached, because status callbacks
        // can still arrive after that.
        val resources = context?.resources ?: return
        connectBtn?.text = resources.getString(
            if (isConnected) R.string.disconnect_vpn else R.string.connect_vpn_cl
        )

        connectStateTextView?.text = if (isConnected)
            resources.getString(R.string.connected) else ""

        // The stats line is hidden with INVISIBLE, not GONE, so it keeps its space in the layout.
        view?.findViewById<TextView?>(R.id.tvConnectStats)?.visibility =
            if (isConnected) View.VISIBLE else View.INVISIBLE
    }

    // VPN profile download logic
    /**
     * Start the profile download process
     */
    private fun startProfileDownload() {
        val activity = activity ?: return
        // Set before the coroutine starts so the read loop runs from the first chunk.
        isDownloading = true

        // Views are found through the activity, so this works while the fragment's view is
        // attached to it.
        activity.findViewById<Button?>(R.id.btnDownloadOvpn)?.apply {
            isEnabled = false
            visibility = View.GONE
        }
        activity.findViewById<Button?>(R.id.btnCancel)?.apply {
            visibility = View.VISIBLE
            requestFocus()
        }
        activity.findViewById<ProgressBar?>(R.id.pbUpdate)?.apply {
            visibility = View.VISIBLE
            isIndeterminate = true
        }
        activity.findViewById<TextView?>(R.id.tvUpdateInfo)?.setText(R.string.loading)

        // Both success and failure switch to Main before touching views. Any exception in the
        // download, HTTP error included, ends in showDownloadError.
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                downloadFileWithProgress(activity)
                withContext(Dispatchers.Main) {
                    showDownloadComplete(activity)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showDownloadError(activity, e)
                }
            }
        }
    }

    /**
     * Download file with progress updates
     */
    private suspend fun downloadFileWithProgress(activity: Activity) {
        // A new client is built for each download, using the app-wide timeouts given in
        // milliseconds.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
            .build()

        val requestBuilder = Request.Builder()
            .url(getProfileUrl())
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:95.0) Gecko/20100101 Firefox/95.0"
            )
        // The Referer header is added only when the chosen URL contains "antizapret".
        if (getProfileUrl().contains("antizapret"))
            requestBuilder.header("Referer", "https://antizapret.prostovpn.org/")
        val request = requestBuilder.build()

        // execute() blocks, which is why the caller runs this on Dispatchers.IO. use closes the
        // response on every path.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            val body = response.body ?: throw IOException("Empty response body")
            // contentLength is -1 when the server gives no length. In that case no progress is
            // shown and the bar stays indeterminate.
            val totalBytes = body.contentLength()
            var savedBytes = 0L
            var lastUpdateBytes = 0L

            FileOutputStream(getOvpnFile()).use { fos ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var bytesRead: Int

                    // read runs before the isDownloading check, so after a cancel one more chunk
                    // may be read but is not written. The partial file stays on disk.
                    while (input.read(buffer).also { bytesRead = it } != -1 && isDownloading) {
                        fos.write(buffer, 0, bytesRead)
                        savedBytes += bytesRead

                        // Progress is sent at most once per 1024 new bytes, and always at the last
                        // byte. Since reads can return up to 8192 bytes, most full reads trigger
                        // an update.
                        if (totalBytes > 0 && (savedBytes - lastUpdateBytes >= PROGRESS_UPDATE_THRESHOLD
                                    || savedBytes == totalBytes)
                        ) {
                            lastUpdateBytes = savedBytes
                            // Multiplying before dividing keeps precision. For example, 8192 of
                            // 20000 bytes gives 819200/20000 = 40.
                            val progress = (100 * savedBytes / totalBytes).toInt()
                            withContext(Dispatchers.Main) {
                                updateProgress(activity, progress)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Update progress bar
     */
    private fun updateProgress(activity: Activity, progress: Int) {
        activity.findViewById<ProgressBar?>(R.id.pbUpdate)?.apply {
            isIndeterminate = false
            // The animated setProgress overload exists only from API 24 (N) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setProgress(progress, true)
            } else {
                setProgress(progress)
            }
        }
    }

    /**
     * Handle download completion
     */
    private fun showDownloadComplete(activity: Activity) {
        activity.findViewById<TextView?>(R.id.tvUpdateInfo)?.text = ""
        // The toast shows the full saved path before the file is handed to a viewer.
        App.toast(App.context.getString(R.string.downloaded_ovpn) + ": " + getOvpnFile().path, true)

        // The file is offered to other apps first, then the download buttons are restored.
        openOvpnFile(activity)
        resetDownloadUI(activity)
    }

    /**
     * Handle download error
     */
    private fun showDownloadError(activity: Activity, e: Exception) {
        // A null exception message is shown as "unknown".
        activity.findViewById<TextView?>(R.id.tvUpdateInfo)?.text =
            App.context.getString(R.string.error_get_data) + ": " + (e.message ?: "unknown")

        resetDownloadUI(activity)
    }

    /**
     * Cancel file download
     */
    private fun cancelDownload() {
        // Cancelling the job alone does not stop a blocking read. Clearing isDownloading is what
        // ends the copy loop.
        downloadJob?.cancel()
        isDownloading = false
        activity?.let { resetDownloadUI(it) }
    }

    /**
     * Reset download UI elements
     */
    private fun resetDownloadUI(activity: Activity) {
        // The bar is set back to indeterminate so the next download starts out as a spinner.
        activity.findViewById<ProgressBar?>(R.id.pbUpdate)?.apply {
            visibility = View.GONE
            isIndeterminate = true
        }
        activity.findViewById<Button?>(R.id.btnDownloadOvpn)?.apply {
            isEnabled = true
            visibility = View.VISIBLE
            requestFocus()
        }
        activity.findViewById<Button?>(R.id.btnCancel)?.visibility = View.GONE
    }

    /**
     * Open the downloaded OVPN file
     */
    private fun openOvpnFile(activity: Activity) {
        try {
            Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK lets an activity be started from a context outside a task. The
                // read-grant flag lets the receiving app open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                setDataAndType(getOvpnUri(), VPN_PROFILE_MIME)

                // The intent is started only if some app handles the OpenVPN MIME type. Otherwise
                // nothing happens, and any exception here is ignored.
                if (activity.packageManager.queryIntentActivities(this, 0).any()) {
                    activity.startActivity(this)
                }
            }
        } catch (e: Exception) {
            // Ignore file opening errors
        }
    }

    /**
     * Get URI for the OVPN file
     */
    private fun getOvpnUri(): Uri {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(getOvpnFile())
        } else {
            // The authority must match the provider declared in the manifest, or getUriForFile
            // throws. requireContext throws if the fragment is detached.
            FileProvider.getUriForFile(
                requireContext(),
                "ru.rentaza.num.provider",
                getOvpnFile()
            )
        }
    }

    /**
     * Setup connection stats observer
     */
    private fun setupStatsObserver() {
        val activity = activity as? SettingsActivity ?: return
        val vpnService = activity.numVPNActivityService ?: return

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume when
        // it is recreated.
        vpnService.connectionStats?.observe(viewLifecycleOwner) { stats ->
            updateStatsUI(stats)
        }
    }

    /**
     * Update connection statistics UI
     */
    private fun updateStatsUI(stats: VPNActivityService.ConnectionStats) {
        val tvConnectStateTextView = view?.findViewById<TextView?>(R.id.tvConnectInfo) ?: return
        val tvConnectStatsTextView = view?.findViewById<TextView?>(R.id.tvConnectStats) ?: return
        val ctx = context ?: return

        tvConnectStateTextView.text = stats.getLocalizedState(ctx)

        // If the service reports CONNECTED but this fragment has not yet seen the status change,
        // the state text is cleared so the two don't disagree.
        if (stats.connectionState == "CONNECTED" && !isConnected)
            tvConnectStateTextView.text = ""

        // When the icon cannot be built, the text falls back to a plain arrow character followed
        // by the formatted byte count.
        val arrowDown = createSpannedIcon(R.drawable.ic_arrow_down)
            ?.let { SpanFormat.format("%s " + ByteFmt.byteFmt(ctx, stats.bytesIn), it) }
            ?: ("↓ " + ByteFmt.byteFmt(ctx, stats.bytesIn))
        val arrowUp = createSpannedIcon(R.drawable.ic_arrow_up)
            ?.let { SpanFormat.format("%s " + ByteFmt.byteFmt(ctx, stats.bytesOut), it) }
            ?: ("↑ " + ByteFmt.byteFmt(ctx, stats.bytesOut))

        tvConnectStatsTextView.text = TextUtils.concat(
            arrowDown, "  ", arrowUp, "   (", Utils.formatTime(stats.lastUpdate), ")"
        )

        // The stats are shown only while connected and after at least one update (lastUpdate > 0).
        tvConnectStatsTextView.visibility =
            if (isConnected && stats.lastUpdate > 0) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Create spanned icon for stats display
     */
    private fun createSpannedIcon(drawableRes: Int): SpannableString? {
        return try {
            val ctx = context ?: return null
            // The single space is the character that the image span covers, from index 0 to 1.
            val spannableString = SpannableString(" ")
            val drawable = AppCompatResources.getDrawable(ctx, drawableRes)?.apply {
                // The bounds are in pixels, giving a 36x36 icon drawn 2px in from the origin.
                setBounds(2, 2, 38, 38)
            }
            if (drawable != null) {
                spannableString.setSpan(
                    CImageSpan(drawable),
                    0,
                    1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // If the drawable is missing, a plain space is returned, not null, so the caller keeps
            // the icon path without an icon.
            spannableString
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        /**
         * The MIME type passed with ACTION_VIEW so that apps registered for OpenVPN profiles can
         * open the file.
         */
        const val VPN_PROFILE_MIME = "application/x-openvpn-profile"
        /**
         * The size of each read chunk, in bytes, in downloadFileWithProgress.
         */
        const val BUFFER_SIZE = 8192
        /**
         * The minimum number of new bytes between progress updates.
         */
        const val PROGRESS_UPDATE_THRESHOLD = 1024
    }
}
