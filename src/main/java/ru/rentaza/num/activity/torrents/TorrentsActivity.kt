/*
 * Shows torrent search results for a media entity or a free-text query, split into pager pages by
 * category. onCreate reads the entity JSON and the query from the intent and the saved sort mode
 * from preferences. WaitFragment.wait then runs the loading step, which fills the shared torrents
 * list. After that, the success step builds a FilterTorrents over that list and attaches
 * PagerAdapter. Remote keys change mFilterMode, save it under "torrent_sort" and refresh the page
 * titles, whose current tab shows the matching sort icon.
 */
package ru.rentaza.num.activity.torrents

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager

import java.io.IOException
import java.util.Locale

import ru.rentaza.num.R
import ru.rentaza.num.activity.BaseActivity
import ru.rentaza.num.activity.dialogs.LicenseDialog
import ru.rentaza.num.activity.utils.convertActivityToTranslucent
import ru.rentaza.num.activity.utils.hideSystemUI
import ru.rentaza.num.activity.wait.WaitFragment
import ru.rentaza.num.app.App
import ru.rentaza.num.databinding.ActivityTorrentsBinding
import ru.rentaza.num.filter.FilterTorrents
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.TorrentQuality
import ru.rentaza.num.retrackers.TorrentVoice
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.CImageSpan
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.SpanFormat
import ru.rentaza.num.utils.Utils

class TorrentsActivity : BaseActivity() {
    private lateinit var binding: ActivityTorrentsBinding

    private var filter: FilterTorrents? = null
    /**
     * Filled by loadTorrents inside the wait step; the success step, FilterTorrents and page 0 of
     * the adapter all read it afterwards.
     */
    private var torrents = listOf<Torrent>()
    private var entity: Entity? = null
    private var query: String = ""

    /**
     * Sort mode, used as an index into R.array.entries_torrent_sort and to pick the tab icon in
     * buildFormattedTitle.
     */
    private var mFilterMode = 0

    /**
     * Built once, on first use by addInfoLine, so every hint line reuses the same four span
     * objects; a drawable that fails to load makes the !! throw at that point.
     */
    private val dotSpans by lazy {
        mapOf(
            R.color.red to R.drawable.dot_red,
            R.color.green to R.drawable.dot_green,
            R.color.yellow to R.drawable.dot_yellow,
            R.color.blue to R.drawable.dot_blue
        ).mapValues { (_, res) ->
            val drawable = AppCompatResources.getDrawable(baseContext, res)
            drawable?.setBounds(1, 1, drawable.intrinsicWidth, drawable.intrinsicHeight)
            CImageSpan(drawable!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTorrentsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both branches clear the window background; only the call that makes the activity
        // translucent differs by API level.
        hideSystemUI()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setTranslucent(true)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } else {
            convertActivityToTranslucent()
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // Установка соответствующего значения ориентации в зависимости от версии Android
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) // игнорируем Oreo
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Сортировка торрентов
        val pref =
            PreferenceManager.getDefaultSharedPreferences(App.context)
        // The stored value must be a decimal string; it is written back the same way in onKeyDown.
        mFilterMode = pref.getString("torrent_sort", "0")?.toInt() ?: 0


        try {
            val js = intent?.getStringExtra("EntityJS")
            val req = intent?.getStringExtra("SearchQuery")

            if (!req.isNullOrEmpty()) {
                query = req
            }
            if (!js.isNullOrEmpty()) {
                entity = Utils.getJson(js, Entity::class.java)
            }

            // Either source is enough; with neither, the throw lands in the catch below and the
            // activity closes before any loading starts.
            if (entity == null && query.isBlank()) {
                throw IOException("TorrentActivity: intent is not contains EntityJS")
            }
        } catch (ex: Exception) {
            finish()
            return
        }
        WaitFragment.wait(R.id.activity_torrents, this,
            onProcess = {
                when {
                    // A non-empty query wins even when an entity is also present; the entity is
                    // then only passed along with the query.
                    query.isNotEmpty() -> {
                        it?.setStatus(this.getSearchStringSources(query))
                        loadTorrents(query, entity)
                    }

                    entity != null && query.isEmpty() -> {
                        // Builds a readable status text only; the entity loader does not receive
                        // it. For title "Dune", original title "Dune: Part One" and year "2021"
                        // the text is "Dune Dune: Part One (2021)".
                        val q = buildString {
                            append(entity?.title ?: "")
                            // The bare isNotEmpty() checks the StringBuilder, so the original
                            // title and the year are added only after some text is already
                            // present.
                            entity?.original_title
                                ?.takeIf { isNotEmpty() && it.isNotEmpty() && it != entity?.title }
                                ?.let { append(" $it") }
                            entity?.year
                                ?.takeIf { isNotEmpty() && it.isNotEmpty() }
                                ?.let { append(" ($it)") }
                        }
                        it?.setStatus(this.getSearchStringSources(q))
                        loadTorrents(entity)
                    }

                    else -> {
                        getString(R.string.error_get_data)
                    }
                }
            },
            onSuccess = {
                // Диалог принятия лицензии
                if (!Prefs.acceptLicense()) {
                    LicenseDialog(this).show {
                        if (!it)
                            this.finish()
                    }
                }
                val season = when {
                    // For series the season count goes to FilterTorrents; every other type uses
                    // -1.
                    entity?.media_type == "tv" -> entity?.number_of_seasons ?: -1 // Сериал
                    else -> -1
                }
                filter = FilterTorrents(torrents, season)

                binding.pagerTorrents.adapter = PagerAdapter(supportFragmentManager)
                val names = filter?.names
                if (names != null && names.isNotEmpty() && !Prefs.simpleTorrents()) {
                    // Page 1 is the first filter category, so the categorised view opens directly
                    // unless the simple list is enabled.
                    binding.pagerTorrents.currentItem = 1
                }
            },
            afterFail = {
                finish()
            }
        )
    }

    /**
     * Swallows the release of the same keys that onKeyDown handles, so their up events never reach
     * the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (TorrentsKeyHandler.isSortButton(event) || TorrentsKeyHandler.isTvButton(event) || TorrentsKeyHandler.isConfirmButton(event)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A non-null result is adopted as the new mode; null leaves the key to the default
        // handling.
        val mode = TorrentsKeyHandler.handleKey(event, mFilterMode)
        if (mode != null) {
            mFilterMode = mode
            if (TorrentsKeyHandler.isSortButton(event) || TorrentsKeyHandler.isTvButton(event)) {
                Prefs.appPrefs.edit {
                    putString("torrent_sort", mFilterMode.toString())
                }
                // The mode doubles as an index into the sort names, so it must stay within that
                // array.
                val sortStr = resources.getString(R.string.sort) +
                        " " +
                        resources.getStringArray(R.array.entries_torrent_sort)[mFilterMode].lowercase(Locale.getDefault())
                App.toast(sortStr)
                (binding.pagerTorrents.adapter)?.notifyDataSetChanged()
                return true
            }
            if (TorrentsKeyHandler.isConfirmButton(event)) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Page 0 lists the torrents, either all of them or the simplified list; every further page
     * holds one FilterTorrents category.
     */
    private inner class PagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(
            fm,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

        /**
         * buildSet keeps insertion order and drops a category whose name repeats an earlier one.
         * Names without torrents are skipped. The result is turned into a mutable list so getItem
         * can rename page 0.
         */
        val categories = buildSet<String> {
            add(getString(R.string.torrents))
            filter?.names?.forEach { key ->
                if (filter?.getTorrents(key)?.isNotEmpty() == true) this.add(key)
            }
        }.toMutableList()

        private fun getTorrents(i: Int): List<Torrent> {
            return if (i == 0) {
                if (Prefs.simpleTorrents() && entity?.media_type == "movie") {
                    // Sorting by quality, voice and time, all descending, puts the newest release
                    // first. distinctBy then keeps only that release for each quality and voice
                    // pair. The key assumes quality stays below 1000: quality 5 with voice 2 gives
                    // 2005.
                    val simpleTorrents = torrents
                        .sortedWith(compareBy({ -it.quality }, { -it.voice }, { -it.unixTime() }))
                        // Удаляем повторяющиеся качества с одной озвучкой, берём самый свежий
                        .distinctBy { it.quality + it.voice * 1000 }
                        // Отсеиваем торренты без определённого качества
                        .filter { it.quality > 0 }
                        // Подписываем качество и озвучку
                        .map {
                            // formatTorrentName reads the name the new Torrent holds before this
                            // assignment replaces it.
                            Torrent(it).apply {
                                name = formatTorrentName(this, entity)
                            }
                        }

                    // When no torrent has a known quality, page 0 falls back to the full list.
                    if (simpleTorrents.isNotEmpty()) {
                        return simpleTorrents
                    }
                }
                torrents
            } else {
                // Category names are looked up by page index, so categories and the pages must
                // stay in the same order.
                filter?.getTorrents(categories[i]) ?: emptyList()
            }
        }

        /**
         * Example: title "Dune", year "2021", quality Q_WEBDL_1080 and a voice above zero give
         * "Dune (2021) • WEB-DL 1080p | " followed by the voice text. With no title the year
         * stands alone, without parentheses.
         */
        private fun formatTorrentName(torrent: Torrent, entity: Entity?): String {
            val name = entity?.title ?: entity?.original_title ?: ""
            val year = entity?.year?.let { if (name.isNotEmpty()) " ($it)" else it } ?: ""
            val quality = when (torrent.quality) {
                TorrentQuality.Q_UNKNOWN -> getString(R.string.unknown_quality)
                TorrentQuality.Q_WEBDL_720 -> "WEB-DL 720p"
                TorrentQuality.Q_BDRIP_720 -> "BDRip 720p"
                TorrentQuality.Q_BDRIP_HEVC_720 -> "BDRip HEVC 720p"
                TorrentQuality.Q_WEBDL_1080 -> "WEB-DL 1080p"
                TorrentQuality.Q_BDRIP_1080 -> "BDRip 1080p"
                TorrentQuality.Q_BDRIP_HEVC_1080 -> "BDRip HEVC 1080p"
                TorrentQuality.Q_BDREMUX_1080 -> "BDRemux 1080p"
                TorrentQuality.Q_WEBDL_SDR_2160 -> "WEB-DL SDR 4K"
                TorrentQuality.Q_WEBDL_HDR_2160 -> "WEB-DL HDR 4K"
                TorrentQuality.Q_WEBDL_DV_2160 -> "WEB-DL DV 4K"
                TorrentQuality.Q_BDRIP_SDR_2160 -> "BDRip SDR 4K"
                TorrentQuality.Q_BDRIP_HDR_2160 -> "BDRip HDR 4K"
                TorrentQuality.Q_BDRIP_DV_2160 -> "BDRip DV 4K"
                TorrentQuality.Q_UHD_BDREMUX_SDR -> "UHD BDRemux SDR 4K"
                TorrentQuality.Q_UHD_BDREMUX_HDR -> "UHD BDRemux HDR 4K"
                TorrentQuality.Q_UHD_BDREMUX_DV -> "UHD BDRemux DV 4K"
                else -> ""
            }
            val voice = if (torrent.voice > 0) {
                " | " + TorrentVoice.toString(torrent.name, torrent.voice)
            } else {
                ""
            }
            return "$name$year • $quality$voice"
        }

        override fun getItem(i: Int): Fragment {
            val torrents = getTorrents(i)
            // Page 0 is renamed whenever the simple mode applies to a movie and the list is not
            // empty; the rename happens when its fragment is created.
            if (i == 0 && Prefs.simpleTorrents() && entity?.media_type == "movie" && torrents.isNotEmpty()) {
                categories[0] = getString(R.string.tor_quality)
            }
            return TorrentsFragment.newInstance(entity, torrents)
        }

        override fun getCount() = categories.size

        override fun getPageTitle(position: Int): CharSequence {
            // Titles like "2:Season 2" become "Season 2": the whole title must match digits plus
            // colon plus text, and every digits-and-colon run is then removed.
            categories[position].let {
                var title =
                    if (Regex("\\d+:.+").matches(it)) it.replace(Regex("\\d+:"), "").trim() else it
                val torrents = getTorrents(position)
                if (torrents.isNotEmpty()) {
                    title += " (${torrents.size})"
                    // Side effect: with the hint enabled, each title request for a non-empty page
                    // rebuilds and shows the hint line.
                    if (Prefs.isSearchShown) addInfoLine()
                }
                // Only the selected tab carries the sort icon; the others return plain text.
                if (position == binding.pagerTorrents.currentItem)
                    return buildFormattedTitle(
                        title,
                        mFilterMode
                    )
                return title
            }
        }

        /**
         * Modes 1 to 3 map to size, upload and download icons; any other value uses the date icon.
         * If the icon cannot be built, the plain title is returned.
         */
        private fun buildFormattedTitle(title: String, mode: Int): CharSequence =
            createSpannedIcon(
                when (mode) {
                    1 -> R.drawable.sort_size_icon
                    2 -> R.drawable.sort_upload_icon
                    3 -> R.drawable.sort_download_icon
                    else -> R.drawable.sort_date_icon
                })?.let { icon ->
                SpanFormat.format("%s $title", icon)
            } ?: title
    }

    /**
     * Produces the find_in text with the search filled in, followed by the enabled sources joined
     * by commas. For configured hosts only the text after the last slash is shown, so a host
     * ending in a slash adds an empty entry.
     */
    private fun getSearchStringSources(search: String): String {
        val formatString = getString(R.string.find_in)
        val list = mutableListOf<String>()
        if (Prefs.isJackettEnabled) {
            val host = Prefs.jackettHost.takeIf { it.isNotEmpty() }
                ?.substringAfterLast("/") ?: "Jackett"
            list.add(host)
        }
        if (Prefs.isTSParserEnable) {
            list.add("TorrServer")
        }
        // NUMParser is listed only when both a data source link is set and the parser flag is on.
        if (Prefs.dataSourceLink.isNotBlank() && Prefs.isNUMParserEnable) {
            list.add("NUMParser")
        }
        if (Prefs.isRutorEnabled) {
            val host = Prefs.rutorHost.takeIf { it.isNotEmpty() }
                ?.substringAfterLast("/") ?: "RuTor.info"
            list.add(host)
        }
        if (Prefs.isMegapeerEnabled) {
            val host = Prefs.megapeerHost.takeIf { it.isNotEmpty() }
                ?.substringAfterLast("/") ?: "MegaPeer"
            list.add(host)
        }
        if (Prefs.isTPBEnabled) {
            list.add("ThePirateBay")
        }
        return String.format(formatString, search) + " " + list.joinToString(", ")
    }

    /**
     * Returns a single space covered by an image span. If the drawable is missing, the space
     * carries no span; null is returned only when an exception occurs.
     */
    private fun createSpannedIcon(drawableRes: Int): SpannableString? {
        return try {
            SpannableString(" ").also { spannableString ->
                AppCompatResources.getDrawable(binding.root.context, drawableRes)?.let { drawable ->
                    drawable.setBounds(1, 1, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    spannableString.setSpan(
                        CImageSpan(drawable),
                        0,
                        1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Runs inside the wait step. It stores the results in the shared torrents field and returns an
     * empty string on success, a not-found text for an empty result, or an error text.
     */
    private fun loadTorrents(entity: Entity?): String {
        return if (entity != null) {
            try {
                torrents = Torrents.load(entity)
                if (torrents.isEmpty()) {
                    getString(R.string.torr_not_found)
                } else ""
            } catch (ex: Exception) {
                ex.message?.let {
                    "Error load torrents: $it"
                } ?: "Error load torrents"
            }
        } else {
            "TorrentActivity: intent is not contains EntityJS"
        }
    }

    /**
     * Same contract as the entity loader, except that the query results first pass through
     * FilterTorrent.filterList.
     */
    private fun loadTorrents(query: String, entity: Entity?): String {
        return if (query.isNotEmpty()) {
            try {
                torrents = FilterTorrent.filterList(Torrents.load(query, entity))
                if (torrents.isEmpty()) {
                    getString(R.string.torr_not_found)
                } else ""
            } catch (ex: Exception) {
                ex.message?.let {
                    "Error load torrents: $it"
                } ?: "Error load torrents"
            }
        } else {
            "TorrentActivity: request must not be empty"
        }
    }

    // Подсказка управления
    private fun addInfoLine() {
        // Only the "OK" label is tinted with this color; the other parts are image spans.
        val color =
            ContextCompat.getColor(App.context, R.color.white_70)

        val spannedDots = listOf(
            SpannableString(" ").apply {
                setSpan(
                    dotSpans[R.color.red],
                    0,
                    1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            },
            SpannableString(" ").apply {
                setSpan(
                    dotSpans[R.color.green],
                    0,
                    1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            },
            SpannableString(" ").apply {
                setSpan(
                    dotSpans[R.color.yellow],
                    0,
                    1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            },
            SpannableString(" ").apply {
                setSpan(
                    dotSpans[R.color.blue],
                    0,
                    1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        )

        val menuIcon = createSpannedIcon(R.drawable.info_menu)
        val italicIcon = createSpannedIcon(R.drawable.info_italic)
        val okLabel = SpannableString("OK").apply {
            setSpan(
                ForegroundColorSpan(color),
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val playPauseIcon = createSpannedIcon(R.drawable.info_play_pause)

        val infoText = SpanFormat.format(
            getString(R.string.torrents_infoline),
            spannedDots[0], spannedDots[1], spannedDots[2], spannedDots[3],
            menuIcon, italicIcon, okLabel, playPauseIcon
        )
        binding.torrInfoLine.text = infoText

        // Показываем панель
        with(binding.torrInfoView) {
            // Resets the alpha as well, so the panel is shown fully even if it was faded out
            // earlier.
            visibility = View.VISIBLE
            alpha = 1f
        }
    }

}
