/*
 * Picks header presenters: rows with an IconHeaderItem header share one IconRowHeaderPresenter,
 * and anything else, including non-Row items, goes to the headers fragment's selector.
 */
package ru.rentaza.num.activity.collections

import android.content.Context

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row

import ru.rentaza.num.activity.collections.presenters.IconRowHeaderPresenter

class SetupUiPresenterSelector(context: Context, fragment: CollectionsFragment) : PresenterSelector() {
    val iconRowPresenter = IconRowHeaderPresenter(context)
    /**
     * Read once at construction, so later changes to the fragment's selector are not seen.
     */
    val defaultPresenterSelector: PresenterSelector = fragment.headersSupportFragment.presenterSelector

    override fun getPresenter(item: Any?): Presenter {
        val row = item as? Row
        return if (row?.headerItem is IconHeaderItem) {
            iconRowPresenter
        } else {
            defaultPresenterSelector.getPresenter(item)
        }
    }
}
