/*
 * Wraps a single call that refreshes the fragment's info view state.
 */
package ru.rentaza.num.activity.details

internal class InfoLineUpdate(
    private val fragment: DetailsFragment,
) {

    fun run() {
        fragment.updateInfoViewState()
    }
}
