/*
 * Leanback row presenter that shows each browse row as a grid with a per-row count of rows,
 * restyles each row header for single-row or multi-row layout, and reports row expansion to a
 * listener. createRowViewHolder sets scroll alignment once per view holder, and
 * onBindRowViewHolder reapplies header sizes and paddings on every bind. onRowViewExpanded hands
 * each change to changeExpand, which delays it through the shared isExpanded flag and the expands
 * id set.
 */
package ru.rentaza.num.activity.collections.presenters

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ListRowView
import androidx.leanback.widget.RowHeaderView
import androidx.leanback.widget.RowPresenter
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentaza.num.R
import ru.rentaza.num.activity.collections.GridListRow
import ru.rentaza.num.activity.utils.dpToPx
import ru.rentaza.num.activity.utils.getScreenWidth
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

/**
 * Zoom factor 0 and no focus dimmer, so the presenter neither scales nor dims focused items.
 */
class GridListRowPresenter : ListRowPresenter(0, false) {

    /**
     * Header ids whose expansion has settled to true; a settled collapse removes the id, so
     * onExpand fires only when a settled expand finds its id absent.
     */
    val expands = HashSet<Long>()
    private var onExpand: ((RowPresenter.ViewHolder) -> Unit)? = null
    /**
     * Latest requested state, shared by every pending changeExpand call; each reads it after its
     * delay, so the last request in the window decides for all of them.
     */
    private var isExpanded = false

    /**
     * Read once, so a changed preference only reaches a new presenter.
     */
    private val numRows by lazy { Prefs.getRowCount() }
    /**
     * 0 without a current activity, which leaves the more view with no end padding.
     */
    private val screenWidth: Int by lazy {
        App.currentActivity?.getScreenWidth() ?: 0
    }


    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        val rowViewHolder = super.createRowViewHolder(parent)

        // Only single-row mode on TV boxes pins the focused item at a fixed offset from the low
        // edge.
        if (numRows == 1 && Utils.isTvBox()) {
            val gridView = (rowViewHolder.view as ListRowView).gridView

            val context = parent.context
            val alignX = 16.dpToPx(context)

            gridView.windowAlignment = BaseGridView.WINDOW_ALIGN_LOW_EDGE
            gridView.windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED.toFloat()
            // With the percent disabled the offset is absolute, e.g. 32 px for 16dp plus a 48 px
            // browse padding gives 80 px.
            gridView.windowAlignmentOffset = alignX + parent.resources.getDimensionPixelSize(R.dimen.lb_browse_padding_start)
            gridView.itemAlignmentOffsetPercent = BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED.toFloat()
        }

        return rowViewHolder
    }


    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {

        super.onBindRowViewHolder(vh, item)

        val context = vh.view?.context ?: App.context.setDensity()
        // Items other than GridListRow leave numRow null: the grid gets one row, yet the header
        // takes the multi-row branch below.
        val numRow = (item as? GridListRow)?.numRows
        (vh as? ListRowPresenter.ViewHolder)?.gridView?.setNumRows(numRow ?: 1)

        val header = vh.headerViewHolder
        val headerView = header?.view
        val rowHeader = headerView?.findViewById<RowHeaderView?>(R.id.row_header)
        val descView = headerView?.findViewById<TextView?>(R.id.row_header_description)
        val moreView = headerView?.findViewById<TextView?>(R.id.row_header_more)

        val logoWidth = vh.view?.resources?.getDimensionPixelSize(R.dimen.logo_width)!!
        // Space kept at the header's end side (right in LTR, left in RTL), e.g. a 160 px logo
        // gives 200 px.
        val padStartView = (logoWidth * 1.25).toInt()

       if (numRow == 1) {
            val padYDesc = 8.dpToPx(context)
            val padXStart = 16.dpToPx(context)
            headerView?.layoutParams?.height = vh.view.resources.getDimensionPixelSize(R.dimen.row_header_height)
            rowHeader?.apply {
                if (Utils.isRtL()) {
                    setPadding(padStartView, 0, padXStart, 0)
                } else {
                    setPadding(padXStart, 0, padStartView, 0)
                }
            }
            descView?.apply {
                ellipsize = TextUtils.TruncateAt.MARQUEE
                isSingleLine = true
                marqueeRepeatLimit = -1
                isFocusableInTouchMode = false
                isFocusable = false
                val vPadXEnd = 16.dpToPx(context)
                if (Utils.isRtL()) {
                    setPadding(vPadXEnd, padYDesc, padXStart, 0)
                } else {
                    setPadding(padXStart, padYDesc, vPadXEnd, 0)
                }

                isHorizontalFadingEdgeEnabled = true
                fadingEdgeLength = 32.dpToPx(context)
            }
            moreView?.apply {
                visibility = View.VISIBLE
                // Zero height with weight 1 makes the more view fill the header's leftover height;
                // this applies only when the parent is a LinearLayout.
                val param = layoutParams as? LinearLayout.LayoutParams
                if (param != null) {
                    param.height = 0
                    param.weight = 1f
                }
                isVerticalFadingEdgeEnabled = false
                // A third of the screen, e.g. 640 px on a 1920 px screen.
                val vPadXEnd = screenWidth / 3
                if (Utils.isRtL()) {
                    setPadding(vPadXEnd, padYDesc, padXStart, 0)
                } else {
                    setPadding(padXStart, padYDesc, vPadXEnd, 0)
                }
            }
        } else {
            headerView?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            rowHeader?.apply {
                if (Utils.isRtL()) {
                    setPadding(padStartView, 0, 0, 0)
                } else {
                    setPadding(0, 0, padStartView, 0)
                }
            }
            descView?.apply {
                ellipsize = TextUtils.TruncateAt.MARQUEE
                isSingleLine = true
                marqueeRepeatLimit = -1
                isFocusableInTouchMode = false
                isFocusable = false
                isHorizontalFadingEdgeEnabled = true
                fadingEdgeLength = 32.dpToPx(context)
                val padY = 4.dpToPx(context)
                val padX = 17.dpToPx(context)
                if (Utils.isRtL()) {
                    setPadding(padX, padY, 0, 0)
                } else {
                    setPadding(0, padY, padX, 0)
                }
            }
            moreView?.apply {
                // Undoes the single-row settings, since a recycled header view keeps them.
                visibility = View.GONE
                val param = layoutParams as? LinearLayout.LayoutParams
                if (param != null) {
                    param.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    param.weight = 0f
                }
            }
        }
        // The layout params were changed in place, so a new layout pass is needed for them to
        // apply.
        headerView?.requestLayout()
    }

    override fun onRowViewExpanded(vh: RowPresenter.ViewHolder?, expanded: Boolean) {
        super.onRowViewExpanded(vh, expanded)
        // The header item id keys the expands set, so rows without one are ignored.
        val id = vh?.row?.headerItem?.id ?: return

        // The wait suspends on the main thread, where the shared set and flag are only ever
        // changed, and where onExpand touches the view holder.
        CoroutineScope(Dispatchers.Main).launch {

            // Example: expand at 0 ms and collapse at 100 ms: both waits end reading false, so
            // onExpand never fires and the id is removed twice.
            changeExpand(id, expanded) { expand ->
                if (expand) {
                    if (!expands.contains(id)) {
                        withContext(Dispatchers.Main) {
                            onExpand?.invoke(vh)
                        }
                    }
                }
            }
        }
    }

    /**
     * The callback is read when a wait ends, so a change also applies to expansions already
     * waiting.
     */
    fun setOnRowExpand(on: ((RowPresenter.ViewHolder) -> Unit)?) {
        onExpand = on
    }

    private suspend fun changeExpand(
        id: Long,
        expand: Boolean,
        on: suspend (Boolean) -> Unit
    ) {
        isExpanded = expand
        // A later call during these 350 ms overwrites isExpanded, and this call then acts on that
        // newer value, not on its own argument.
        delay(EXPAND_DELAY_MS.toDuration(DurationUnit.MILLISECONDS))
        if (!isExpanded) {
            on(false)
            expands.remove(id)
        } else {
            // on runs before the add, so the caller's contains check still sees the id absent on a
            // first expand.
            on(true)
            expands.add(id)
        }
    }

    companion object {
        private const val EXPAND_DELAY_MS = 350L
    }
}
