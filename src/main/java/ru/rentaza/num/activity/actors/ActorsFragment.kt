/*
 * Shows a TV-style details screen for one person. It takes the person id from the launching
 * intent's "PersonID" extra, or else from the last path segment of the intent's data URI. Person
 * details and combined credits are fetched inside the WaitFragment loader. Then, on the main
 * thread, it sets the background and click listeners and builds an overview row followed by a
 * "works" row of cast entries. Glide poster targets are tracked per overview row in posterTargets,
 * and both they and coroutineScope are released in onDestroyView.
 */
package ru.rentaza.num.activity.actors

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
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
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentaza.num.R
import ru.rentaza.num.activity.details.DetailsActivity
import ru.rentaza.num.activity.details.presenters.ActionPresenter
import ru.rentaza.num.activity.details.presenters.EntityPresenter
import ru.rentaza.num.activity.details.presenters.FullWidthDetailsOverviewRowPresenter
import ru.rentaza.num.activity.utils.BGManager
import ru.rentaza.num.activity.utils.GlideManager
import ru.rentaza.num.activity.wait.WaitFragment
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.person.Person
import ru.rentaza.num.tmdb.model.person.PersonCredits
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class ActorsFragment : DetailsSupportFragment() {

    /**
     * Stays null until initializeBackground runs, which is why onDestroyView stops it through a
     * safe call.
     */
    private var mBGManager: BGManager? = null
    private lateinit var rowsAdapter: ArrayObjectAdapter
    /**
     * -1 means no usable id was found, and onCreate finishes the activity in that case.
     */
    private var personID = -1
    private var person: Person? = null
    private var credits: PersonCredits? = null
    /**
     * Id of the single "works" action, also used as its key in the sparse actions adapter.
     */
    private val actionWORKS = 1L

    private val glideManager: GlideManager by lazy { GlideManager(requireContext()) }
    /**
     * Keyed by overview row so a reload or teardown can clear the Glide request still bound to
     * that row.
     */
    internal val posterTargets = mutableMapOf<DetailsOverviewRow, CustomTarget<Drawable>>()
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main makes
     * launched work run on the UI thread by default.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = activity?.intent ?: run {
            activity?.finish()
            return
        }
        try {
            // getIntExtra yields the default -1 when the extra is absent.
            personID = activity?.intent?.getIntExtra("PersonID", -1) ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Fall back to the numeric id at the end of a deep-link URI
        if (personID == -1)
            try {
                val data = intent.data
                if (data != null)
                    // For example, a URI ending in "/287" gives 287, while a non-numeric segment
                    // throws inside toInt and leaves personID at -1.
                    personID = data.lastPathSegment?.toInt() ?: -1
            } catch (e: Exception) {
            }

        if (personID == -1) {
            activity?.finish()
            return
        }
        // The loader lambda returns an empty string on success or an error message on failure, and
        // the last lambda finishes the activity.
        WaitFragment.wait(
            R.id.details_fragment,
            requireActivity(), {
                try {
                    person = ru.rentaza.num.tmdb.Person.getPersonDetail(personID)
                    credits = person?.combined_credits?.let { ru.rentaza.num.tmdb.Person.fixPersonCredits(it) }

                    // Order matters here because buildDetails creates rowsAdapter, and loadBottom
                    // appends the works row to it.
                    coroutineScope.launch(Dispatchers.Main) {
                        initializeBackground()
                        setupEventListeners()
                        buildDetails()
                        loadBottom()
                    }
                    ""
                } catch (e: Exception) {
                    e.message ?: getString(R.string.error_get_data)
                }
            },
            {},
            {
                activity?.finish()
            })
    }

    override fun onDestroyView() {
        // Clearing a target fires its onLoadCleared, which removes it from the map as well, so the
        // final clear() only catches leftovers.
        posterTargets.values.forEach { target ->
            glideManager.clear(target)
        }
        posterTargets.clear()

        // Once cancelled, the scope accepts no new launches for the rest of this fragment's life.
        coroutineScope.cancel()

        mBGManager?.stop()

        super.onDestroyView()
    }

    internal fun initializeBackground() {
        activity?.findViewById<View>(android.R.id.content)
            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black_50))

        mBGManager = activity?.let { BGManager(it) }?.apply {
            // The manager is started only if the parent fragment manager has not yet saved its
            // state.
            if (!parentFragmentManager.isStateSaved) {
                start()
            }
        }

        setBackground()
    }

    private fun setBackground() {
        // No background image is set when the no-background preference is on or the person has no
        // profile path.
        if (!Prefs.isNoBgPrefs)
            person?.profile_path?.let { mBGManager?.setBackgroundUri(it, true, 300) }
    }

    internal fun setupEventListeners() {
        onItemViewClickedListener =
            OnItemViewClickedListener { _: Presenter.ViewHolder?, item: Any?, _: RowPresenter.ViewHolder?, _: Row? ->
                item as? Entity ?: return@OnItemViewClickedListener

                Intent(activity, DetailsActivity::class.java).apply {
                    putExtra("id", item.id)
                    putExtra("media_type", item.media_type)
                }.also { activity?.startActivity(it) }
            }

        if (Prefs.isSearchShown)
            setOnSearchClickedListener { Utils.openSearch() }
    }

    private fun setOnActionClick(detailsPresenter: FullWidthDetailsOverviewRowPresenter) {
        detailsPresenter.onActionClickedListener = OnActionClickedListener { it ->
            when (it.id) {
                actionWORKS -> {
                    // Position 1 is the works ListRow, which sits right after the overview row at
                    // 0 and exists only when the cast is non-empty.
                    if ((credits?.cast?.size ?: 0) > 0) {
                        rowsSupportFragment.selectedPosition = 1
                    }
                }
            }
        }
    }

    internal fun buildDetails() {
        val ctx = context ?: return
        badgeDrawable = AppCompatResources.getDrawable(ctx, R.drawable.num_brand)

        val flatCoversEnabled = Prefs.isFlatCoversPrefs

        val listRowPresenter = ListRowPresenter().apply {
            // With flat covers on, the dimming select effect on list rows is turned off.
            selectEffectEnabled = !flatCoversEnabled
        }

        val presenterSelector = ClassPresenterSelector().apply {
            val rowPresenter = FullWidthDetailsOverviewRowPresenter(DetailsDescriptionPresenter()).apply {
                backgroundColor = ContextCompat.getColor(ctx, R.color.black_80)
                actionsBackgroundColor = ContextCompat.getColor(ctx, R.color.actions)
            }
            addClassPresenter(DetailsOverviewRow::class.java, rowPresenter)
            setOnActionClick(rowPresenter)
            addClassPresenter(ListRow::class.java, listRowPresenter)
        }

        rowsAdapter = ArrayObjectAdapter(presenterSelector)

        // Without a person no row is added and the fragment adapter is never assigned, so the
        // screen stays empty.
        person?.let { person ->
            DetailsOverviewRow(person).apply {
                val adapter = SparseArrayObjectAdapter(ActionPresenter())
                val creditsSize = credits?.cast?.size ?: 0
                if (creditsSize > 0)
                    // The action is added only for a non-empty cast, which matches the guard in
                    // setOnActionClick.
                    adapter.set(actionWORKS.toInt(), Action(actionWORKS, getString(R.string.works)))

                setActionsAdapter(adapter)
                // This is a placeholder shown until loadPoster delivers the real profile image.
                imageDrawable = AppCompatResources.getDrawable(ctx, R.drawable.ep)

                loadPoster(this)
                rowsAdapter.add(this)
            }

            adapter = rowsAdapter
        }
    }

    private fun loadPoster(detailsOverview: DetailsOverviewRow) {
        person?.profile_path?.let { path ->
            posterTargets[detailsOverview]?.let {
                glideManager.clear(it)
                posterTargets.remove(detailsOverview)
            }
            val target = createPosterTarget(detailsOverview)
            glideManager.loadDetailsPoster(path, target, R.drawable.ep)
        }
    }

    private fun createPosterTarget(detailsOverview: DetailsOverviewRow): CustomTarget<Drawable> {
        val target = object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                detailsOverview.imageDrawable = resource
            }

            // When Glide clears the request, the placeholder is restored and the row's map entry
            // is dropped.
            override fun onLoadCleared(placeholder: Drawable?) {
                detailsOverview.imageDrawable = placeholder
                posterTargets.remove(detailsOverview)
            }
        }
        posterTargets[detailsOverview] = target
        return target
    }

    internal suspend fun loadBottom() {
        withContext(Dispatchers.Main) {
            // Nothing is added when credits or cast are missing or empty, so no works row appears.
            val credit = credits ?: return@withContext
            val cast = credit.cast ?: return@withContext
            if (cast.isEmpty()) return@withContext

            // Show the first 10 works right away, append the rest afterwards
            ArrayObjectAdapter(EntityPresenter()).apply {
                // For example, with 25 cast entries the first 10 appear now, and the other 15 are
                // appended at index 10 by the launch below.
                addAll(0, cast.take(10))
                if (size() > 0)
                    rowsAdapter.add(ListRow(HeaderItem(0, getString(R.string.works)), this))
                if (cast.size > 10)
                    coroutineScope.launch(Dispatchers.Default) {
                        val remainingItems = cast.drop(10)
                        withContext(Dispatchers.Main) {
                            // The adapter is mutated back on Main because leanback adapters notify
                            // views; only the drop runs on Dispatchers.Default.
                            addAll(10, remainingItems)
                        }
                    }
            }
        }
    }

}
