/*
 * A leanback HeaderItem with an optional icon resource; NO_ICON, -1, means none.
 */
package ru.rentaza.num.activity.collections

import androidx.leanback.widget.HeaderItem

class IconHeaderItem(
    id: Long,
    name: String,
    val iconResId: Int = NO_ICON
) : HeaderItem(id, name) {

    companion object {
        const val NO_ICON = -1
    }
}
