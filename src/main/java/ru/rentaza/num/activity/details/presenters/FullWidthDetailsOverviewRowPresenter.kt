/*
 * Extends the leanback full-width details row so that it starts in STATE_FULL and moves the cover
 * and its scroll arrow between states. On each logo layout it rounds the cover corners, positions
 * the cover, animates the cover and arrow by a computed offset, and installs click listeners. On
 * each overview-frame layout it shortens a long description behind a "read more" button and fades
 * the text. The field initialState is reused to hold the last state that was handled.
 * animateViewStateTransition compares against it and then overwrites it, and the fade logic reads
 * the same field. So the fade only sees the previous state if the overview frame is laid out
 * before the logo.
 */
package ru.rentaza.num.activity.details.presenters

import android.content.res.Resources
import android.graphics.Outline
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import kotlin.math.roundToInt
import ru.rentaza.num.R
import ru.rentaza.num.activity.dialogs.DescDialog
import ru.rentaza.num.utils.Prefs
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter as BaseOverviewRowPresenter

class FullWidthDetailsOverviewRowPresenter(
    detailsPresenter: Presenter
) : BaseOverviewRowPresenter(detailsPresenter) {

    companion object {
        private const val FADE_ANIM_DURATION = 750L
        private const val SCROLL_ANIM_DURATION = 500L
        private const val CLICK_DELAY_MS = 100L
    }

    init {
        // The presenter starts in the full state; every later comparison starts from this value.
        initialState = STATE_FULL
    }

    override fun onLayoutLogo(
        viewHolder: BaseOverviewRowPresenter.ViewHolder?,
        oldState: Int,
        logoChanged: Boolean
    ) {
        if (viewHolder == null) return
        // An exception from any step is discarded without logging, and the steps after it in this
        // block are skipped.
        try {
            val logoViewHolder = viewHolder.logoViewHolder
            val coverView = logoViewHolder?.view
            val scrollView = viewHolder.view?.findViewById<ImageView>(R.id.lb_details_scroller)

            handleLogoChanges(coverView, scrollView, logoChanged)
            updateCoverViewLayout(coverView, scrollView, viewHolder.state)
            setupCoverViewClickListener(coverView, viewHolder)
            setupScrollViewClickListener(scrollView, viewHolder)
        } catch (ignore: Exception) {
        }
    }

    override fun onLayoutOverviewFrame(
        viewHolder: BaseOverviewRowPresenter.ViewHolder?,
        oldState: Int,
        logoChanged: Boolean
    ) {
        // The base layout runs first; the description handling below works on the views it has
        // placed.
        super.onLayoutOverviewFrame(viewHolder, oldState, logoChanged)

        viewHolder?.let { holder ->
            val title = holder.view?.findViewById<TextView>(R.id.lb_details_description_title)
            val description = holder.view?.findViewById<TextView>(R.id.lb_details_description)
            val moreButton = holder.view?.findViewById<Button>(R.id.more_details)

            description?.let {
                setupDescriptionView(it, moreButton, title?.text.toString(), holder)

                // These branches compare against the initialState field, not the oldState
                // argument. Only a change between full and half fades anything; a change from
                // small leaves the alpha as it is.
                when (holder.state) {
                    STATE_FULL -> {
                        if (initialState == STATE_HALF) {
                            description.animate().alpha(0.0f).setDuration(FADE_ANIM_DURATION).start()
                            moreButton?.apply {
                                animate().alpha(0.0f).setDuration(FADE_ANIM_DURATION).start()
                            }
                        }
                    }
                    STATE_HALF -> {
                        if (initialState == STATE_FULL) {
                            description.animate().alpha(1.0f).setDuration(FADE_ANIM_DURATION).start()
                            moreButton?.apply {
                                animate().alpha(1.0f).setDuration(FADE_ANIM_DURATION).start()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun handleLogoChanges(coverView: View?, scrollView: ImageView?, logoChanged: Boolean) {
        if (logoChanged) {
            // When the logo changes, the arrow is reset to the down icon, matching the
            // untranslated full layout.
            scrollView?.setImageResource(R.drawable.ic_down)

            // Corners are rounded unless the flat-covers preference is set.
            if (!Prefs.isFlatCoversPrefs() && coverView != null) {
                coverView.outlineProvider = createRoundedOutlineProvider()
                coverView.clipToOutline = true
            }
        }
    }

    private fun createRoundedOutlineProvider(): ViewOutlineProvider {
        return object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val radius = view.context.resources.getDimensionPixelSize(R.dimen.card_corners_radius)
                try {
                    // If setRoundRect throws, the outline falls back to a plain rectangle of the
                    // same size.
                    outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
                } catch (ignore: Exception) {
                    outline.setRect(0, 0, view.width, view.height)
                }
            }
        }
    }

    private fun updateCoverViewLayout(coverView: View?, scrollView: ImageView?, newState: Int) {
        coverView?.let { view ->
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                val res = view.resources
                lp.marginStart = res.getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start)
                // This places the cover's vertical centre on the bottom edge of the blank area.
                // For example, a blank height of 200 px and a cover height of 300 px give a
                // topMargin of 50.
                lp.topMargin = res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) - lp.height / 2

                // The animation is started before the params are applied again, and it uses the
                // same height as the margin above.
                animateViewStateTransition(view, scrollView, newState, calculateVerticalOffset(view, res))
                view.layoutParams = lp
            }
        }
    }

    /**
     * This is the distance the cover and arrow move down in the half state. For example, actions
     * 56 + margin 24 + half of a 300 px cover = 230 px.
     */
    private fun calculateVerticalOffset(view: View, res: Resources): Int {
        return res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height) +
                res.getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top) +
                view.layoutParams.height / 2
    }

    private fun animateViewStateTransition(
        view: View,
        scrollView: ImageView?,
        newState: Int,
        offset: Int
    ) {
        // translationYBy is relative. The checks against the recorded state stop the same offset
        // from being applied twice in a row, which would otherwise push the views further each
        // time.
        when (newState) {
            STATE_SMALL -> {
                // The small state sets both translations directly to 0 without animating.
                view.translationY = 0F
                scrollView?.translationY = 0F
            }
            STATE_FULL -> {
                // The views move back up only when coming from half. A change from small or full
                // to full moves nothing.
                if (initialState == STATE_HALF) {
                    // The cover uses the animator's default duration, while the arrow takes
                    // SCROLL_ANIM_DURATION and swaps its icon when it starts.
                    view.animate().translationYBy(-offset.toFloat())
                    scrollView?.animate()
                        ?.withStartAction { scrollView.setImageResource(R.drawable.ic_down) }
                        ?.translationYBy(-offset.toFloat())
                        ?.setDuration(SCROLL_ANIM_DURATION)
                        ?.start()
                }
            }
            STATE_HALF -> {
                // From full or small, both of which leave the cover and the arrow at 0.
                if (initialState != STATE_HALF) {
                    view.animate().translationYBy(offset.toFloat())
                    scrollView?.animate()
                        ?.withStartAction { scrollView.setImageResource(R.drawable.ic_up) }
                        ?.translationYBy(offset.toFloat())
                        ?.setDuration(SCROLL_ANIM_DURATION)
                        ?.start()
                }
            }
        }
        // This records the handled state. The next transition and the click toggle both decide
        // from it.
        initialState = newState
    }

    private fun setupDescriptionView(
        description: TextView,
        moreButton: Button?,
        title: String,
        viewHolder: BaseOverviewRowPresenter.ViewHolder
    ) {
        val height = description.measuredHeight
        val lineHeight = description.lineHeight
        // This counts the lines that fit in the measured height. For example, a height of 300 with
        // lineHeight 40 gives 7.5, which rounds to 8.
        val lines = (height.toDouble() / lineHeight).roundToInt()

        if (description.lineCount > lines) {
            // Two line slots are given up when the text overflows. In the example above, a 10-line
            // text is cut to 6 lines and the button becomes visible.
            description.maxLines = lines - 2
            moreButton?.apply {
                text = resources.getString(R.string.read_more)
                visibility = View.VISIBLE
                isFocusable = true
                isSelected = true
                setOnClickListener {
                    val context = viewHolder.view.context
                    // maxLines only limits what is drawn, so the dialog still gets the full text.
                    DescDialog(context).show(description.text.toString(), title)
                }
            }
        }
    }

    private fun setupCoverViewClickListener(coverView: View?, viewHolder: BaseOverviewRowPresenter.ViewHolder) {
        coverView?.apply {
            isClickable = true
            // The cover takes clicks but not D-pad focus, so focus moves past it.
            isFocusable = false
            isFocusableInTouchMode = false

            setOnClickListener {
                // Small delay before gaining focus
                postDelayed({
                    try {
                        viewHolder.view?.focusSearch(View.FOCUS_UP)?.requestFocus()
                    } catch (e: Exception) {
                        Log.e("CoverView", "Failed to gain focus", e)
                    }
                }, CLICK_DELAY_MS)
            }
        }
    }

    private fun setupScrollViewClickListener(scrollView: ImageView?, viewHolder: BaseOverviewRowPresenter.ViewHolder) {
        scrollView?.apply {
            isClickable = true
            isFocusable = false
            isFocusableInTouchMode = false

            setOnClickListener {
                // Small delay before state change
                postDelayed({
                    try {
                        // The toggle is chosen from the recorded state. From full it moves focus
                        // down and shows the up icon; from any other state it moves focus up and
                        // shows the down icon. The listener does not change the state itself; that
                        // is left to the layout callbacks.
                        val newState = if (initialState == STATE_FULL) STATE_HALF else STATE_FULL
                        viewHolder.view?.focusSearch(
                            if (newState == STATE_FULL) View.FOCUS_UP
                            else View.FOCUS_DOWN
                        )?.requestFocus()

                        // Update icon
                        setImageResource(
                            if (newState == STATE_FULL) R.drawable.ic_down
                            else R.drawable.ic_up
                        )
                    } catch (e: Exception) {
                        Log.e("StateToggle", "Failed to change state", e)
                    }
                }, CLICK_DELAY_MS)
            }
        }
    }
}
