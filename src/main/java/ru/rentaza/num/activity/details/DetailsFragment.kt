/*
 * Shows a leanback details screen for one TMDB movie or show, and can instead start a torrent or
 * open the torrent list and close at once. onCreate works out the id and media type from the
 * launching intent, loads the entity inside the work given to WaitFragment.wait if the intent held
 * none, and then, on the main dispatcher, builds the overview row, background, click listeners,
 * backdrop rotation, provider neighbours and the lower rows. All rows share rowsAdapter: the
 * overview row sits at index 0, the trailer row is inserted at index 1, and the other rows are
 * appended. loadFullDetails fills credits and recommendations at most once behind a lock, and the
 * poster, credits and recommendation loaders each call it from their own IO coroutines.
 * onDestroyView cancels coroutineScope, the animator and every Glide target.
 */
package ru.rentaza.num.activity.details

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.SparseArrayObjectAdapter
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentaza.num.R
import ru.rentaza.num.activity.actors.ActorsActivity
import ru.rentaza.num.activity.collections.CustomTitleView
import ru.rentaza.num.activity.details.presenters.ActionPresenter
import ru.rentaza.num.activity.details.presenters.CastPresenter
import ru.rentaza.num.activity.details.presenters.CrewPresenter
import ru.rentaza.num.activity.details.presenters.DetailsDescriptionPresenter
import ru.rentaza.num.activity.details.presenters.FullWidthDetailsOverviewRowPresenter
import ru.rentaza.num.activity.details.presenters.SeasonPresenter
import ru.rentaza.num.activity.details.presenters.TrailerPresenter
import ru.rentaza.num.activity.dialogs.EditDialog
import ru.rentaza.num.activity.details.presenters.EntityPresenter
import ru.rentaza.num.activity.torrents.Torrents
import ru.rentaza.num.activity.torrents.TorrentsActivity
import ru.rentaza.num.activity.utils.BGManager
import ru.rentaza.num.activity.utils.GlideManager
import ru.rentaza.num.activity.wait.WaitFragment
import ru.rentaza.num.app.App
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.releases.Favorite
import ru.rentaza.num.content.releases.ReleaseProvider
import ru.rentaza.num.filter.FilterTorrents
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.Season
import ru.rentaza.num.tmdb.model.entity.lite
import ru.rentaza.num.tmdb.model.person.Cast
import ru.rentaza.num.tmdb.model.person.Credits
import ru.rentaza.num.tmdb.model.person.Crew
import ru.rentaza.num.tmdb.model.trailers.Trailer
import ru.rentaza.num.utils.CImageSpan
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.SpanFormat
import ru.rentaza.num.utils.Utils

/**
 * The id, media type and entity are resolved in onCreate before any view exists. rowsAdapter is
 * lateinit and is first assigned in buildDetails; mInfoView is lateinit and is first assigned in
 * setupInfoLine, which runs only when Prefs.isSearchShown is set.
 */
class DetailsFragment : DetailsSupportFragment() {
    /**
     * Stays null when the intent gave no usable entity JSON, or when the JSON was marked partial;
     * onCreate then fetches the entity by media type and id.
     */
    private var entity: Entity? = null
    /**
     * The value -1 means no id is known yet, and validateEntity treats it that way.
     */
    private var idTMDB = -1
    /**
     * Holds the first TMDB path segment, such as "movie" or "tv", and is joined with idTMDB into a
     * path like "movie/603".
     */
    private var mediaType = ""

    internal lateinit var rowsAdapter: ArrayObjectAdapter
    private lateinit var fadeInAnimator: ValueAnimator
    /**
     * Assigned in initializeBackground and stopped and nulled in onDestroyView, so every use goes
     * through a safe call.
     */
    internal var mBGManager: BGManager? = null
    /**
     * Keeps updateInfoViewState from starting a second fade while one runs. It is cleared by the
     * animator's end listener, by the hide branch and by onDestroyView.
     */
    private var isAnimationRunning = false
    /**
     * Only one rotation job is kept; startBackdropTimer cancels the previous one before it
     * launches a new one.
     */
    private var backdropJob: Job? = null
    /**
     * Holds the visibility last applied to the info line, which updateInfoViewState compares with
     * the title view's current visibility.
     */
    private var isInfoViewVisible = false
    /**
     * Read and written only inside synchronized(fullDetailsLock), because loadFullDetails is
     * called from several IO coroutines at the same time.
     */
    private var fullDetailsLoaded = false

    private val fullDetailsLock = Any()

    private lateinit var mInfoView: ConstraintLayout
    private lateinit var mTitleView: CustomTitleView

    /**
     * These ids are also the keys in the SparseArrayObjectAdapter, which orders items by key. The
     * buttons therefore always appear as continue, torrents, trailer, favorite, tracker search,
     * even when the trailer action is added later.
     */
    private val actionLASTTORRENTS = 1L
    private val actionTORRENTS = 2L
    private val actionTRAILER = 3L
    private val actionFAVORITE = 4L
    private val actionTORRENTSTRACKER = 5L

    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val glideManager by lazy { GlideManager(requireContext()) }
    /**
     * Keeps one Glide target per overview row, so a reload or onDestroyView can clear the pending
     * request for that row.
     */
    internal val posterTargets = mutableMapOf<DetailsOverviewRow, CustomTarget<Drawable>>()
    /**
     * With SupervisorJob, a failed child does not cancel its siblings. The scope is cancelled in
     * onDestroyView, and after that it starts no new work.
     */
    internal val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Maps each colour resource to an image span of its dot drawable, built on first use. The !!
     * throws if a drawable cannot be loaded; only the red, yellow and blue entries are read in
     * createInfoLineSpannable.
     */
    private val dotSpans by lazy {
        mapOf(
            R.color.red to R.drawable.dot_red,
            R.color.green to R.drawable.dot_green,
            R.color.yellow to R.drawable.dot_yellow,
            R.color.blue to R.drawable.dot_blue
        ).mapValues { (_, drawableRes) ->
            CImageSpan(
                AppCompatResources.getDrawable(requireContext(), drawableRes)!!.apply {
                    setBounds(1, 1, intrinsicWidth, intrinsicHeight)
                }
            )
        }
    }

    companion object {
        /**
         * Length of the info line fade-in, in milliseconds.
         */
        private const val FADE_DURATION = 500L
        /**
         * Used both as the first delay before the info line syncs with the title view and as the
         * polling interval of the visibility watcher.
         */
        private const val SHORT_DELAY = 100L
    }

    /**
     * If no intent is present, or validateEntity finds neither an id with a media type nor a
     * parsed entity, the activity finishes before any work starts. The work passed to
     * WaitFragment.wait returns an error message on failure and an empty string on the other
     * paths; its third lambda finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.intent?.let { intent ->
            loadEntityFromIntent(intent)
            if (!validateEntity()) {
                activity?.finish()
                return
            }

            WaitFragment.wait(R.id.details_fragment, requireActivity(), {
                try {
                    // The entity is null here when no full entity came from the intent, so it is
                    // fetched by path; for example, mediaType "tv" with idTMDB 1399 gives
                    // "tv/1399".
                    if (entity == null) {
                        entity = TMDB.video("$mediaType/$idTMDB", true)
                        if (entity == null)
                            return@wait getString(R.string.error_get_data)
                    }

                    when {
                        // When autoStartTorrent returns false, the when goes on to test
                        // isShowOnStartTorrent, so a failed auto start can still fall back to the
                        // torrent list.
                        Prefs.autoStartTorrent == 1 && autoStartTorrent() -> {
                            activity?.finish()
                            return@wait ""
                        }

                        Prefs.isShowOnStartTorrent -> {
                            showTorrents()
                            activity?.finish()
                            return@wait ""
                        }
                    }

                    // The order of these calls matters. setBackground reads the entity, and
                    // buildDetails must create rowsAdapter before loadBottom appends to it.
                    // initializeProvider suspends for about 500 ms off the main thread, which
                    // holds back loadBottom until it returns.
                    coroutineScope.launch(Dispatchers.Main) {
                        initializeBackground()
                        buildDetails()
                        setupEventListeners()
                        entity?.let { startBackdropTimer(it) }
                        initializeProvider(intent)
                        loadBottom()
                    }
                    (activity as DetailsActivity?)?.currEntity = entity
                } catch (e: Exception) {
                    // Any exception thrown while fetching or deciding becomes the returned
                    // message, with a generic error text when the exception has no message.
                    return@wait (e.message ?: getString(R.string.error_get_data))
                }
                return@wait ""
            }, {}, {
                activity?.finish()
            })
        } ?: activity?.finish()
    }

    /**
     * mTitleView must be set before setupInfoLine, because that method and its watcher read the
     * title view's visibility. The info line is added at child index 0, so it comes first in
     * drawing order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mTitleView = view.findViewById(R.id.browse_title_group)
        initAnimators()
        if (Prefs.isSearchShown) {
            (view as ViewGroup).addView(setupInfoLine(), 0)
        }
    }

    override fun onDestroyView() {
        // The animator is cancelled first so that no further update writes to mInfoView's alpha
        // once the view is gone.
        fadeInAnimator.cancel()
        fadeInAnimator.removeAllListeners()
        isAnimationRunning = false

        // Clear all Glide targets
        posterTargets.values.forEach { target ->
            glideManager.clear(target)
        }
        posterTargets.clear()

        stopBackdropTimer()
        coroutineScope.cancel()
        mBGManager?.stop()
        mBGManager = null
        super.onDestroyView()
    }


    /**
     * Fades the info line alpha from 0 to 0.85 over FADE_DURATION. Android calls onAnimationEnd
     * after a cancel as well, so isAnimationRunning is reset on both paths.
     */
    private fun initAnimators() {
        fadeInAnimator = ValueAnimator.ofFloat(0f, 0.85f).apply {
            duration = FADE_DURATION
            addUpdateListener { animation ->
                mInfoView.alpha = animation.animatedValue as Float
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isAnimationRunning = false
                }
            })
        }
    }

    /**
     * The view is inflated with a null parent, so its layout params come from the addView call in
     * onViewCreated. After SHORT_DELAY its visibility and alpha are copied from the title view
     * without animation, and from then on a polling coroutine keeps the two in step.
     */
    private fun setupInfoLine(): ViewGroup {
        mInfoView = LayoutInflater.from(requireContext()).inflate(R.layout.infoline_view, null) as ConstraintLayout
        mInfoView.findViewById<TextView>(R.id.infoLineTV).apply {
            text = createInfoLineSpannable()
            visibility = View.VISIBLE
        }

        mInfoView.postDelayed({
            isInfoViewVisible = mTitleView.visibility == View.VISIBLE
            mInfoView.visibility = if (isInfoViewVisible) View.VISIBLE else View.GONE
            mInfoView.alpha = if (isInfoViewVisible) 0.85f else 0f
        }, SHORT_DELAY)

        // Watch the title view visibility and follow it with the info line
        coroutineScope.launch(Dispatchers.IO) {
            // Every SHORT_DELAY milliseconds the loop compares the title view's visibility with
            // the last value seen, and it switches to Main only when that value has changed.
            var lastVisibility = mTitleView.visibility == View.VISIBLE
            while (NonCancellable.isActive) {
                delay(SHORT_DELAY)
                // The watcher stops for good once the fragment has no activity or App reports the
                // app is no longer in the foreground.
                if (activity == null || !App.inForeground) {
                    cancel()
                    break
                }

                val currentVisibility = mTitleView.visibility == View.VISIBLE
                if (currentVisibility != lastVisibility) {
                    withContext(Dispatchers.Main) {
                        updateInfoViewState()
                    }
                    lastVisibility = currentVisibility
                }
            }
        }

        return mInfoView
    }

    /**
     * Showing sets VISIBLE and fades the alpha from 0 to 0.85. Hiding sets GONE at once, with no
     * animation, so the running flag is cleared straight away. A change that arrives while a fade
     * is running is not applied here.
     */
    internal fun updateInfoViewState() {
        val shouldBeVisible = mTitleView.visibility == View.VISIBLE
        if (shouldBeVisible != isInfoViewVisible && !isAnimationRunning) {
            fadeInAnimator.cancel()
            isInfoViewVisible = shouldBeVisible
            isAnimationRunning = true

            if (shouldBeVisible) {
                mInfoView.visibility = View.VISIBLE
                fadeInAnimator.start()
            } else {
                mInfoView.visibility = View.GONE
                isAnimationRunning = false
            }
        }
    }

    /**
     * Returns a one-space string with an image span over its single character. If the drawable is
     * missing, the result is a plain space; if any step throws, the result is null.
     */
    private fun createSpannedIcon(drawableRes: Int): SpannableString? {
        return try {
            val spanned = SpannableString(" ")
            AppCompatResources.getDrawable(requireContext(), drawableRes)?.let { drawable ->
                drawable.setBounds(1, 1, drawable.intrinsicWidth, drawable.intrinsicHeight)
                spanned.setSpan(CImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            spanned
        } catch (e: Exception) {
            null
        }
    }

    /**
     * SpanFormat.format receives the three coloured dots first and then the five control icons, in
     * the order their slots appear in the details_infoline template.
     */
    private fun createInfoLineSpannable(): SpannedString {
        return SpanFormat.format(
            getString(R.string.details_infoline),
            SpannableString(" ").apply { setSpan(dotSpans[R.color.red]!!, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) },
            SpannableString(" ").apply { setSpan(dotSpans[R.color.yellow]!!, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) },
            SpannableString(" ").apply { setSpan(dotSpans[R.color.blue]!!, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) },
            createSpannedIcon(R.drawable.info_play_pause),
            createSpannedIcon(R.drawable.info_skip_previous),
            createSpannedIcon(R.drawable.info_skip_next),
            createSpannedIcon(R.drawable.info_italic),
            createSpannedIcon(R.drawable.info_menu)
        )
    }

    /**
     * Later sources overwrite earlier ones in this order: the EntityJS entity, then the TmdbIDJS
     * id, then a themoviedb.org data URI, then the plain id and media_type extras. Only the
     * EntityJS step can set the entity itself.
     */
    private fun loadEntityFromIntent(intent: Intent) {
        intent.getStringExtra("EntityJS")?.takeIf { it.isNotEmpty() }?.let { jsonEntity ->
            entity = Utils.getJson(jsonEntity, Entity::class.java)
            // A partial entity gives up its id and media type and is then dropped, so that
            // onCreate fetches the full record.
            entity?.takeIf { it.partial == true }?.let {
                idTMDB = it.id ?: idTMDB
                mediaType = it.media_type?.takeIf { it.isNotEmpty() } ?: mediaType
                // A partial entity is loaded again by id
                entity = null
            }
        }

        intent.getStringExtra("TmdbIDJS")?.takeIf { it.isNotEmpty() }?.let { jsonId ->
            Utils.getJson(jsonId, TmdbId::class.java)?.run {
                idTMDB = id
                mediaType = this.media_type
            }
        }

        intent.data?.let { uri ->
            if (uri.host?.contains("themoviedb.org") == true && uri.pathSegments.size >= 2) {
                val media = uri.pathSegments[0]
                val id = Regex("\\d+").find(uri.pathSegments[1])?.value ?: "-1"
                if (id.isNotEmpty() && (media == "movie" || media == "tv")) {
                    idTMDB = id.toInt()
                    mediaType = media
                }
            }
        }

        // The hasExtra checks keep absent extras from resetting values found earlier. When an id
        // extra is present, it overrides every earlier source.
        if (intent.hasExtra("id")) idTMDB = intent.getIntExtra("id", -1)
        if (intent.hasExtra("media_type")) mediaType = intent.getStringExtra("media_type") ?: ""
    }

    /**
     * Used when the intent still lacks an id or media type. The data URI's last path segment is
     * read as the id and the intent_extra_data_key extra as the media type, except that
     * "update_channel" forces the id back to -1. A segment that is not a number throws, the
     * exception is swallowed, and the earlier values stay.
     */
    private fun validateEntity(): Boolean {
        if (idTMDB == -1 || mediaType.isEmpty()) {
            activity?.intent?.data?.let { uri ->
                try {
                    if (uri.lastPathSegment == "update_channel") idTMDB = -1
                    else {
                        idTMDB = uri.lastPathSegment?.toInt() ?: -1
                        mediaType = activity?.intent?.extras?.getString("intent_extra_data_key") ?: ""
                    }
                } catch (e: Exception) {
                }
            }
        }
        // A parsed entity is enough on its own, even when no id or media type is known.
        return (idTMDB != -1 && mediaType.isNotEmpty()) || entity != null
    }

    /**
     * Each turn waits 10 seconds on the Default dispatcher before switching to the next backdrop.
     * With a single backdrop the loop ends after its first wait, and with none, or with the
     * no-background preference set, no job starts.
     */
    internal fun startBackdropTimer(entity: Entity) {
        stopBackdropTimer()
        val images = entity.images?.backdrops ?: emptyList()
        if (images.isNotEmpty() && !Prefs.isNoBgPrefs) {
            backdropJob = coroutineScope.launch(Dispatchers.Default) {
                // Rotation starts at index 1 and wraps. With 3 backdrops the order is 1, 2, 0, 1,
                // and so on, one every 10 seconds. An empty file_path is passed over.
                var idx = 1
                while (NonCancellable.isActive) {
                    delay(10000)
                    if (activity == null || !App.inForeground) {
                        cancel()
                        break
                    }

                    if (images.size > 1) {
                        images[idx].file_path.also { idx = (idx + 1) % images.size }.takeIf { it.isNotEmpty() }?.let { poster ->
                            withContext(Dispatchers.Main) {
                                // The backdrops are set with the blur flag false, unlike the
                                // poster fallback in setBackground.
                                mBGManager?.setBackgroundUri(poster, false)
                            }
                        }
                    } else {
                        cancel()
                        break
                    }
                }
            }
        }
    }

    private fun stopBackdropTimer() {
        backdropJob?.cancel()
        backdropJob = null
    }

    /**
     * Only intents carrying a Provider extra are handled. The entity's index is looked up in that
     * provider's list and its neighbours are stored with wrap-around. With 5 items and the entity
     * at index 4, next is item 0 and prev is item 3. If the entity is not in the list, the index
     * is -1, so next is item 0 and prev is the last item.
     */
    internal suspend fun initializeProvider(intent: Intent) {
        withContext(Dispatchers.Default) {
            delay(500)
            entity?.let { entity ->
                activity?.let { activity ->
                    if (intent.hasExtra("Provider")) {
                        val providerName = intent.getStringExtra("Provider")
                        val sortedItems = if (providerName != null) {
                            ReleaseProvider.get(providerName, false)?.items ?: emptyList()
                        } else {
                            emptyList()
                        }

                        if (sortedItems.isNotEmpty()) {
                            val index = sortedItems.indexOfFirst { it.id == entity.id }

                            (activity as DetailsActivity).apply {
                                positionProvider = index
                                this.providerName = providerName
                                nextEntity =
                                    if (index + 1 >= sortedItems.size) sortedItems.first()
                                    else sortedItems[index + 1]
                                prevEntity =
                                    if (index - 1 < 0) sortedItems.last()
                                    else sortedItems[index - 1]
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dims the activity content with black_50 behind the fragment. The BGManager is created in any
     * case but is not started when the parent fragment manager has already saved its state.
     */
    internal fun initializeBackground() {
        activity?.findViewById<View>(android.R.id.content)?.setBackgroundColor(
            ContextCompat.getColor(requireContext(), R.color.black_50)
        )
        mBGManager = activity?.let { act ->
            BGManager(act).apply {
                if (!parentFragmentManager.isStateSaved) start()
            }
        }
        setBackground()
    }

    /**
     * The backdrop is used sharp when it exists. With no backdrop, or with the no-background
     * preference, the poster is chosen with blur on, and isNoBlurPrefs turns blur off again. For
     * example, an empty backdrop and poster "/p.jpg" give the poster with blur true; with
     * isNoBgPrefs set, nothing is sent to BGManager.
     */
    private fun setBackground() {
        var uri = entity?.backdrop_path ?: ""
        var blur = uri.isEmpty() || Prefs.isNoBgPrefs
        if (blur) uri = entity?.poster_path ?: ""
        if (Prefs.isNoBlurPrefs) blur = false

        if (uri.isEmpty()) return

        if (!Prefs.isNoBgPrefs) {
            mBGManager?.setBackgroundUri(uri, blur)
        }
    }

    /**
     * Returns true only when Torrents.startTorrent does. The candidate is the first torrent of the
     * first name group from FilterTorrents, and if that yields nothing, the first torrent with a
     * non-empty magnet. An empty torrent list shows a toast and returns false.
     */
    private fun autoStartTorrent(): Boolean {
        entity?.let { ent ->
            val torrList = Torrents.load(ent)
            if (torrList.isEmpty()) {
                App.toast(R.string.torr_not_found, true)
                return false
            }

            val filteredTorrents = FilterTorrents(torrList, -1)
            val torrent = filteredTorrents.names.let { names ->
                when {
                    names.isNotEmpty() -> {
                        val sublist = filteredTorrents.getTorrents(names.first())
                        when {
                            sublist.isNotEmpty() -> sublist.first()
                            else -> null
                        }
                    }
                    else -> null
                } ?: torrList.firstOrNull { it.magnet.isNotEmpty() }
            }

            if (torrent != null) {
                return Torrents.startTorrent(entity, torrent, false)
            }
        }
        return false
    }

    /**
     * Sends ent.lite(), serialized with Gson, under EntityJS. A failure is printed and does not
     * reach the caller.
     */
    private fun showTorrents() {
        try {
            entity?.let { ent ->
                val intent = Intent(activity, TorrentsActivity::class.java)
                intent.putExtra("EntityJS", Gson().toJson(ent.lite()))
                activity?.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the default query as title, then the original title, then the year in brackets. For
     * example, title "Leon", original "Léon" and year "1994" give "Leon Léon (1994)". The original
     * title is added only when it is non-empty and differs from the title.
     */
    private fun showSearchOnTrackers() {
        try {
            entity?.let { ent ->
                var search = ""
                ent.title?.let { t -> search = t }
                ent.original_title?.let { ot ->
                    if (search.isNotEmpty() && ot.isNotEmpty() && ot != search)
                        search += " $ot"
                }
                ent.year?.let {
                    if (search.isNotEmpty() && it.isNotEmpty())
                        search += " (" + it + ")"
                }

                // The suggestion list follows this order: title, title with year, original title,
                // original with year, then alternative titles, each with the year when one is
                // known.
                val searchList = ArrayList<String>()
                ent.title?.let { t ->
                    searchList.add(t)
                    ent.year?.let {
                        searchList.add("$t $it")
                    }
                }
                ent.original_title?.let { ot ->
                    searchList.add(ot)
                    ent.year?.let {
                        searchList.add("$ot $it")
                    }
                }

                // Movies keep alternative titles under titles and TV shows under results, so each
                // media type reads its own field.
                if (ent.media_type == "movie") {
                    ent.alternative_titles?.titles?.let { titles ->
                        for (alt in titles) {
                            if (Utils.clearSym(alt.title).isEmpty()
                                && alt.iso_3166_1.lowercase() != TMDB.lang
                            ) continue
                            ent.year?.let {
                                searchList.add("${alt.title} $it")
                            } ?: searchList.add(alt.title)
                        }
                    }
                }
                if (ent.media_type == "tv") {
                    ent.alternative_titles?.results?.let { titles ->
                        for (alt in titles) {
                            if (Utils.clearSym(alt.title).isEmpty()
                                && alt.iso_3166_1.lowercase() != TMDB.lang
                            ) continue
                            ent.year?.let {
                                searchList.add("${alt.title} $it")
                            } ?: searchList.add(alt.title)
                        }
                    }
                }
                // distinct keeps the first occurrence of each string, so the order above is
                // preserved.
                val distinctList = searchList.distinct()
                // A non-empty answer opens TorrentsActivity with that text as SearchQuery along
                // with the entity; an empty answer does nothing.
                EditDialog(requireContext(), distinctList).show(
                    search, getString(R.string.search_is_empty),
                    { res ->
                        if (res.isNotEmpty()) {
                            val intent = Intent(activity, TorrentsActivity::class.java)
                            val entJS = Gson().toJson(ent.lite())
                            intent.putExtra("SearchQuery", res)
                            intent.putExtra("EntityJS", entJS)
                            activity?.startActivity(intent)
                        }
                    },
                    { }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The click handler dispatches on the item's class. An Entity opens a new DetailsActivity with
     * id, media_type and the full JSON; loadEntityFromIntent lets the id and media_type extras win
     * there. A Season opens the torrent list for the whole entity. Cast and Crew both open
     * ActorsActivity with PersonID.
     */
    internal fun setupEventListeners() {
        onItemViewClickedListener =
            OnItemViewClickedListener { _, item, _, _ ->
                when (item) {
                    is Entity -> {
                        val intent = Intent(activity, DetailsActivity::class.java)
                        intent.putExtra("id", item.id)
                        intent.putExtra("media_type", item.media_type)
                        intent.putExtra("EntityJS", Gson().toJson(item))
                        activity?.startActivity(intent)
                    }

                    is Trailer -> {
                        openTrailer(item.link)
                    }

                    is Season -> {
                        try {
                            showTorrents()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    is Cast -> {
                        val intent = Intent(activity,
                            ActorsActivity::class.java)
                        intent.putExtra("PersonID", item.id)
                        activity?.startActivity(intent)
                    }

                    is Crew -> {
                        val intent = Intent(activity,
                            ActorsActivity::class.java)
                        intent.putExtra("PersonID", item.id)
                        activity?.startActivity(intent)
                    }

                }
            }

        // The search button is wired only under the same preference that adds the info line.
        if (Prefs.isSearchShown) {
            setOnSearchClickedListener { Utils.openSearch() }
        }
    }

    /**
     * Routes each action id to its handler; ids not listed do nothing.
     */
    private fun setOnActionClick(overviewRowPresenter: FullWidthDetailsOverviewRowPresenter) {
        overviewRowPresenter.onActionClickedListener = OnActionClickedListener { action ->
            when (action.id) {
                actionLASTTORRENTS -> handleLastTorrentAction()
                actionTORRENTS -> handleTorrentAction()
                actionTORRENTSTRACKER -> showSearchOnTrackers()
                actionTRAILER -> playFirstTrailer()
                actionFAVORITE -> toggleFavorite(action)
            }
        }
    }

    /**
     * Mode 2 starts playback straight away, which matches the "play" label set in
     * createTorrentAction. Every other mode shows the list, and the result of autoStartTorrent is
     * not used here.
     */
    private fun handleTorrentAction() {
        when (Prefs.autoStartTorrent) {
            2 -> autoStartTorrent()
            else -> showTorrents()
        }
    }

    /**
     * Resumes the torrent stored for this entity in Prefs, or shows a not-found toast when none is
     * stored.
     */
    private fun handleLastTorrentAction() {
        entity?.let { ent ->
            val torrent = Prefs.getLastTorrent(ent)
            if (torrent == null) {
                App.toast(R.string.torr_not_found, true)
                return
            }
            Torrents.startTorrent(entity, torrent, false)
        }
    }

    /**
     * Only the first video is tried, and an empty link does nothing. An exception shows the
     * app-not-found toast.
     */
    private fun playFirstTrailer() {
        try {
            entity?.videos?.results?.firstOrNull()?.link?.takeIf { it.isNotEmpty() }
                ?.let { openTrailer(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            App.toast(R.string.error_app_not_found, true)
        }
    }

    /**
     * The label always offers the opposite of the new state, using the watch-next or favorite
     * wording. notifyArrayItemRangeChanged(0, 1) rebinds the overview row at index 0 so that the
     * changed label appears.
     */
    private fun toggleFavorite(action: Action) {
        entity?.let { ent ->
            val (addTitle, remTitle) = if (Prefs.useWatchNext()) {
                getString(R.string.add_watchnext) to getString(R.string.rem_watchnext)
            } else {
                getString(R.string.add_favorite) to getString(R.string.rem_favorite)
            }

            val favorite = Favorite()
            if (favorite.isInFavorite(ent)) {
                favorite.rem(ent)
                action.label1 = addTitle
            } else {
                favorite.add(ent)
                action.label1 = remTitle
            }
            rowsAdapter.notifyArrayItemRangeChanged(0, 1)
        }
    }

    /**
     * Does nothing without a context. DetailsOverviewRow maps to the full-width presenter and
     * ListRow to a list presenter whose select effect is off when flat covers are preferred; every
     * row added later is a ListRow.
     */
    internal fun buildDetails() {
        context?.let { context ->
            badgeDrawable = AppCompatResources.getDrawable(context, R.drawable.num_brand)
            val rowsPresenter = ListRowPresenter().apply {
                selectEffectEnabled = !Prefs.isFlatCoversPrefs
            }
            val selector = ClassPresenterSelector().apply {
                addClassPresenter(
                    DetailsOverviewRow::class.java,
                    FullWidthDetailsOverviewRowPresenter(DetailsDescriptionPresenter()).apply {
                        backgroundColor = ContextCompat.getColor(context, R.color.black_80)
                        actionsBackgroundColor = ContextCompat.getColor(context, R.color.actions)
                        setOnActionClick(this)
                    }
                )
                addClassPresenter(ListRow::class.java, rowsPresenter)
            }

            rowsAdapter = ArrayObjectAdapter(selector)
            entity?.let { ent ->
                val detailsOverview = DetailsOverviewRow(ent).apply {
                    actionsAdapter = SparseArrayObjectAdapter(ActionPresenter()).apply {
                        // The continue action appears only when Prefs holds a last torrent for
                        // this entity. The trailer action appears here only if the entity already
                        // has a trailer link, and loadTrailers checks it again later.
                        if (Prefs.getLastTorrent(ent) != null)
                            set(actionLASTTORRENTS.toInt(), Action(actionLASTTORRENTS, getString(R.string.continue_play)))
                        set(actionTORRENTS.toInt(), createTorrentAction())
                        if (hasTrailers())
                            set(actionTRAILER.toInt(), Action(actionTRAILER, getString(R.string.trailer)))
                        set(actionFAVORITE.toInt(), createFavoriteAction(ent))
                        set(actionTORRENTSTRACKER.toInt(), Action(actionTORRENTSTRACKER, getString(R.string.search_on_trackers)))
                    }
                    // The ep drawable stays as a placeholder until the poster target replaces it.
                    imageDrawable = AppCompatResources.getDrawable(context, R.drawable.ep)
                    loadPoster(this)
                }

                rowsAdapter.add(detailsOverview)
                adapter = rowsAdapter

                // loadTrailers switches to Main itself, so launching it on Default only takes it
                // off the current call.
                coroutineScope.launch(Dispatchers.Default) {
                    loadTrailers(detailsOverview)
                }
            }
        }
    }


    /**
     * The label reads "play" when mode 2 makes the button start playback directly.
     */
    private fun createTorrentAction() = Action(
        actionTORRENTS,
        getString(if (Prefs.autoStartTorrent == 2) R.string.play else R.string.torrents)
    )

    /**
     * Shows the add text unless the entity is already a favorite, and the remove text otherwise;
     * both follow the watch-next preference.
     */
    private fun createFavoriteAction(ent: Entity) = Action(
        actionFAVORITE,
        getString(
            if (Prefs.useWatchNext()) R.string.add_watchnext else R.string.add_favorite
        ).takeIf { !Favorite().isInFavorite(ent) }
            ?: getString(
                if (Prefs.useWatchNext()) R.string.rem_watchnext else R.string.rem_favorite
            )
    )

    /**
     * Clears and forgets any earlier target for this row, then starts a new load when a poster
     * path exists; without one, the placeholder stays. loadFullDetails is launched on IO in either
     * case.
     */
    private fun loadPoster(detailsOverview: DetailsOverviewRow) {
        val entity = this.entity ?: return

        // Clear existing target if any
        posterTargets[detailsOverview]?.let { target ->
            glideManager.clear(target)
            posterTargets.remove(detailsOverview)
        }

        // Create new target
        entity.poster_path?.let { url ->
            val target = createPosterTarget(detailsOverview)
            glideManager.clear(target)
            glideManager.loadDetailsPoster(url, target, R.drawable.ep)
        }

        coroutineScope.launch(Dispatchers.IO) {
            loadFullDetails(entity)
        }
    }

    /**
     * The new target is registered in posterTargets right away so that it can be cleared later.
     * The isAdded check keeps a late result from being written after the fragment is detached, and
     * onLoadCleared leaves the current drawable as it is.
     */
    private fun createPosterTarget(detailsOverview: DetailsOverviewRow): CustomTarget<Drawable> {
        return object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                if (isAdded) detailsOverview.imageDrawable = resource
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        }.also {
            posterTargets[detailsOverview] = it
        }
    }


    /**
     * Each loader adds its row on Main in this order. The credits placeholder is later removed and
     * the cast and crew rows are appended at the end, while the recommendations row is replaced in
     * place, so cast and crew can end up below recommendations.
     */
    internal suspend fun loadBottom() {
        loadSeasons()
        loadCredits()
        loadRecommend()
    }

    /**
     * When the entity has no videos, it is fetched again on IO and only its videos are copied
     * over. The trailer row is inserted at index 1, right under the overview row, and only when at
     * least one trailer has a link. The trailer action is then shown or removed to match
     * hasTrailers.
     */
    private suspend fun loadTrailers(details: DetailsOverviewRow) {
        withContext(Dispatchers.Main) {
            if ((entity?.videos?.results?.size ?: 0) == 0) {
                entity?.let { ent ->
                    // Move network operations to IO
                    withContext(Dispatchers.IO) {
                        TMDB.video("${ent.media_type}/${ent.id}", true)?.videos?.let { ent.videos = it }
                    }
                }
            }

            entity?.let { ent ->
                ent.videos?.results?.ifEmpty { null }?.let { trailerList ->
                    val trailerRowAdapter = ArrayObjectAdapter(TrailerPresenter())
                    trailerList
                        .filter { trailer -> !trailer.link.isNullOrEmpty() }
                        .forEach { trailerRowAdapter.add(it) }

                    val trailerRow = ListRow(
                        HeaderItem(0, getString(R.string.trailers)),
                        trailerRowAdapter
                    )
                    if (trailerRowAdapter.size() > 0)
                        rowsAdapter.add(1, trailerRow)
                }
            }

            updateTrailerAction(details, hasTrailers())
        }
    }

    /**
     * Walks the actions by position, not by key, and compares each Action's id.
     */
    private fun hasTrailerAction(details: DetailsOverviewRow): Boolean {
        val actions = details.actionsAdapter as? SparseArrayObjectAdapter ?: return false
        for (i in 0 until actions.size()) {
            val action = actions.get(i) as? Action ?: continue
            if (action.id == actionTRAILER) {
                return true
            }
        }
        return false
    }

    /**
     * Setting key 3 places the button between torrents and favorite, and clearing the key removes
     * it if present.
     */
    private fun updateTrailerAction(details: DetailsOverviewRow, show: Boolean) {
        val actions = details.actionsAdapter as? SparseArrayObjectAdapter ?: return

        if (show) {
            actions.set(actionTRAILER.toInt(),
                Action(actionTRAILER,
                getString(
                    R.string.trailer)))
        } else {
            actions.clear(actionTRAILER.toInt())
        }
    }

    /**
     * Uses only the seasons already on the entity, with no fetch, and appends the row after
     * whatever rows exist at that moment.
     */
    private suspend fun loadSeasons() {
        withContext(Dispatchers.Main) {
            entity?.seasons?.ifEmpty { null }?.let { sesList ->
                val seasonRowAdapter = ArrayObjectAdapter(SeasonPresenter())
                for (season in sesList) {
                    seasonRowAdapter.add(season)
                }
                val seasonsRow = ListRow(HeaderItem(0, getString(R.string.seasons)), seasonRowAdapter)
                if (seasonRowAdapter.size() > 0)
                    rowsAdapter.add(seasonsRow)

            }
        }
    }

    /**
     * The network call runs inside the lock, so a concurrent caller waits for the first one and
     * then returns at once. The flag is set before the fetch, so the fetch is tried at most once
     * per fragment even if it returns null. Release dates and content ratings that already exist
     * are kept.
     */
    internal fun loadFullDetails(ent: Entity) {
        synchronized(fullDetailsLock) {
            if (fullDetailsLoaded) return

            fullDetailsLoaded = true
            if (ent.credits == null && ent.recommendations == null) {
                TMDB.videoDetail("${ent.media_type}/${ent.id}", true)?.let { details ->
                    ent.credits = details.credits
                    ent.recommendations = details.recommendations
                    ent.similar = details.similar
                    ent.release_dates = ent.release_dates ?: details.release_dates
                    ent.content_ratings = ent.content_ratings ?: details.content_ratings
                }
            }
        }
    }

    /**
     * Off by default. A placeholder row with a loading header is added at once and is later
     * replaced in place, or removed when nothing was found. The indexOf check skips both steps if
     * the row is no longer in the adapter.
     */
    private suspend fun loadRecommend() {
        withContext(Dispatchers.Main) {
            if (!Prefs.get("show_recommendations", false))
                return@withContext

            val ent = entity ?: return@withContext

            // Create row and add it to adapter
            val recommendsRow = ListRow(
                HeaderItem(0, getString(R.string.loading_recs)),
                ArrayObjectAdapter()
            )
            rowsAdapter.add(recommendsRow)

            // Launch items loading work
            coroutineScope.launch(Dispatchers.IO) {
                try {
                    val recommends = loadRecommendEntities(ent)
                    withContext(Dispatchers.Main) {
                        val index = rowsAdapter.indexOf(recommendsRow)
                        if (index < 0) return@withContext
                        if (recommends.isEmpty()) {
                            rowsAdapter.removeItems(index, 1)
                        } else {
                            val recommendsAdapter = ArrayObjectAdapter(EntityPresenter()).apply {
                                addAll(0, recommends)
                            }
                            rowsAdapter.replace(
                                index,
                                ListRow(HeaderItem(0, getString(R.string.recommendations)), recommendsAdapter)
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Collection parts come first, sorted by year, followed by page 1 of recommendations; similar
     * titles are used only if the list is still empty. For example, a collection of A(2001) and
     * B(1999) plus recommendations A and C gives B, A, A, C, and distinctBy keeps B, A, C.
     */
    internal fun loadRecommendEntities(ent: Entity): List<Entity> {
        loadFullDetails(ent)

        val elist = mutableListOf<Entity>()

        ent.belongs_to_collection?.let {
            elist.addAll(TMDB.collection(it.id.toString())
                .sortedBy { item -> item.year })
        }

        TMDB.recommendations(ent, 1)?.let {
            elist.addAll(it.results)
        }

        if (elist.isEmpty())
            TMDB.similar(ent, 1)?.let {
                elist.addAll(it.results)
            }

        return elist.distinctBy { it.id }
    }

    /**
     * On by default. The loading placeholder is removed when the data arrives, and the cast and
     * crew rows are appended only if credits exist.
     */
    private suspend fun loadCredits() {
        withContext(Dispatchers.Main) {
            if (!Prefs.get("show_credits", true)) return@withContext
            val ent = entity ?: return@withContext

            // Create row and add it to adapter
            val creditsRow = ListRow(
                HeaderItem(0, getString(R.string.loading_cred)),
                ArrayObjectAdapter()
            )
            rowsAdapter.add(creditsRow)

            // Launch data loading
            coroutineScope.launch(Dispatchers.IO) {
                try {
                    loadFullDetails(ent)
                    val credits = ent.credits
                    withContext(Dispatchers.Main) {
                        rowsAdapter.remove(creditsRow)
                        credits?.let {
                            addCast(it)
                            addCrew(it)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Adds every cast member in the order given, under the actors header.
     */
    internal fun addCast(credits: Credits) {
        credits.cast?.ifEmpty { null }?.let { cast ->
            val castRowAdapter = ArrayObjectAdapter(CastPresenter()).apply {
                addAll(0, cast)
            }
            if (castRowAdapter.size() > 0)
                rowsAdapter.add(
                    ListRow(
                        HeaderItem(0, getString(R.string.actors)),
                        castRowAdapter
                    )
                )
        }
    }

    /**
     * Jobs are compared after lowercasing with the default locale. For example, "Director" becomes
     * "director" and is kept, while "Writer" is dropped.
     */
    internal fun addCrew(credits: Credits) {
        credits.crew?.filter {
            listOf("director", "editor", "producer", "screenplay", "author", "novel")
                .contains(it.job.lowercase(Locale.getDefault()))
        }?.ifEmpty { null }?.let { crew ->
            val movieCrewAdapter = ArrayObjectAdapter(CrewPresenter()).apply {
                addAll(0, crew)
            }
            if (movieCrewAdapter.size() > 0)
                rowsAdapter.add(
                    ListRow(
                        HeaderItem(0, getString(R.string.crew)),
                        movieCrewAdapter
                    )
                )
        }
    }

    /**
     * True only when the first video has a non-empty link; later entries are not checked.
     */
    private fun hasTrailers(): Boolean {
        return !entity?.videos?.results
            ?.ifEmpty { null }?.first()?.link.isNullOrEmpty()
    }


    /**
     * On Android 11 and later, the first attempt requires a non-browser default handler and throws
     * ActivityNotFoundException otherwise. The retry drops those flags, and on a TV box with
     * YouTube TV installed, youtu hosts are sent to that package. If the retry also finds no
     * handler, a toast is shown instead.
     */
    private fun openTrailer(url: String?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, url?.let { Uri.parse(it) }).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // Android 11
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER or
                            Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT
            }
            context?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, url?.let { Uri.parse(it) }).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (Utils.isTvBox() &&
                        Utils.isAppInstalled(requireContext(), "com.google.android.youtube.tv") &&
                        url != null
                    ) {
                        if (Uri.parse(url)?.host?.contains("youtu", true) == true)
                            setPackage("com.google.android.youtube.tv")
                    }
                }
                context?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                App.toast(R.string.error_app_not_found, true)
            }
        }
    }
}
