/*
 * Lays out a RecyclerView in a line and stops focus searches from leaving the list past either
 * end.
 */
package ru.rentaza.num.activity.adapters

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

class FocusLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {

    // Keeps focus inside the list at its first and last items
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // With 5 items, moving left from position 0 or right from position 4 returns the focused
        // view, so focus stays put; any other move falls through to the default search.
        val position = getPosition(focused)
        val lastPosition = itemCount - 1
        if (position == 0 && direction == View.FOCUS_LEFT) {
            return focused
        } else if (position == lastPosition && direction == View.FOCUS_RIGHT) {
            return focused
        }

        return super.onInterceptFocusSearch(focused, direction)
    }
}
