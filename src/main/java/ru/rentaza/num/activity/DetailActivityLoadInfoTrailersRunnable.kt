/*
 * Once trailers are loaded, shows the YouTube card if the trailer list has at least one result. It
 * never hides the card.
 */
package ru.rentaza.num.activity

import android.support.v7.widget.CardView
import android.view.View
import ru.rentaza.num.R
import ru.rentaza.num.tmdb.model.trailers.Trailers

class DetailActivityLoadInfoTrailersRunnable(
    private val trailers: Trailers,
    private val activity: DetailActivity
) : Runnable {
    override fun run() {
        if (trailers.results.isNotEmpty()) {
            activity.findViewById<CardView>(R.id.cvYoutube)?.visibility = View.VISIBLE
        }
    }
}
