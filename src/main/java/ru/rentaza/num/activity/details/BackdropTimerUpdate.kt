/*
 * Hands the stored backdrop link to the fragment's background manager, if one is set.
 */
package ru.rentaza.num.activity.details

internal class BackdropTimerUpdate(
    private val fragment: DetailsFragment,
    private val backdropLink: String,
) {

    fun run() {
        fragment.mBGManager?.setBackgroundUri(backdropLink)
    }
}
