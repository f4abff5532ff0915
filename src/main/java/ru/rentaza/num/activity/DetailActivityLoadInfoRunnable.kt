/*
 * Fills the detail screen from one Entity: the favourite card state, the poster and backdrop, the
 * title line, the tagline, a dot-separated facts line, countries, companies and the overview. The
 * poster is loaded on a new thread through LoadInfoPosterThread, which receives this runnable. The
 * backdrop goes to activity.setBackground. After the texts are set, it walks the children of
 * llInfo and hides every empty TextView. Every step here reads or changes views, so it has to run
 * on the UI thread.
 */
package ru.rentaza.num.activity

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.v7.widget.CardView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.rentaza.num.R
import ru.rentaza.num.channels.WatchNext
import ru.rentaza.num.tmdb.model.entity.Entity

class DetailActivityLoadInfoRunnable(
    private val ent: Entity,
    private val activity: DetailActivity
) : Runnable {

    override fun run() {
        // The favourite card is made visible only on API 26 (O) and later; on older versions it
        // keeps the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.findViewById<CardView>(R.id.cvFavorite)?.visibility = View.VISIBLE
            activity.findViewById<CardView>(R.id.cvFavorite)?.apply {
                if (WatchNext.isWatchNext(ent)) {
                    activity.vcChangeIcon(this, R.drawable.ic_favorite_border, R.drawable.ic_favorite)
                    findViewById<TextView>(R.id.tvFavorite).setText(R.string.rem_favorite)
                } else {
                    activity.vcChangeIcon(this, R.drawable.ic_favorite, R.drawable.ic_favorite_border)
                    findViewById<TextView>(R.id.tvFavorite).setText(R.string.add_favorite)
                }
            }
        }
        // A null or empty poster path starts no poster thread.
        ent.poster_path
            ?.let {
                if (it.isNotEmpty())
                    thread(block = LoadInfoPosterThread(this))
            }
        // Only a null backdrop path skips setBackground; an empty path is still passed on.
        ent.backdrop_path
            ?.let {
                activity.setBackground(it)
            }
        // Title "Up" with original "Oben" gives "Up / Oben". An empty title gives "Oben" alone.
        // Equal titles give the title alone.
        var videoName = ent.title ?: ""
        if (ent.title != ent.original_title) {
            if (videoName.isNotEmpty() && !ent.original_title.isNullOrEmpty())
                videoName += " / "
            ent.original_title
                ?.let {
                    if (it.isNotEmpty())
                        videoName += it
                }
        }
        activity.findViewById<TextView>(R.id.tvVideoName).text = videoName

        var tagline = ent.tagline ?: ""
        activity.findViewById<TextView>(R.id.tvTagline).text = tagline

        // Facts are joined with " · ". For example, year "2010", rating 7.34, a TV entry with 3
        // seasons and genres drama and crime give "2010 · 7.3 · S3 · Drama, Crime". The decimal
        // mark follows the default locale, and a rating of 0 or less is left out.
        val sl = mutableListOf<String>()
        ent.year
            ?.let {
                sl += it
            }
        ent.vote_average
            ?.let {
                if (it > 0)
                    sl += String.format("%.1f", it)
            }
        if (ent.media_type == "tv") {
            ent.number_of_seasons
                ?.let {
                    sl += "S$it"
                }
        }
        // All genres together form one item of the facts line, joined by commas.
        ent.genres?.map { it.name.capitalize() }
            ?.let {
                sl += it.joinToString(", ")
            }

        val country = ent.production_countries?.map { it.name }
            ?.joinToString(", ") ?: ""

        activity.findViewById<TextView>(R.id.tvInfo).text = sl.joinToString(" · ")
        activity.findViewById<TextView>(R.id.tvCountry).text = country
        activity.findViewById<TextView>(R.id.tvNetwork).text = ent.production_companies?.map { it.name }
            ?.joinToString(", ") ?: ""

        activity.findViewById<TextView>(R.id.tvOverview).text = ent.overview ?: ""

        // Every TextView child of llInfo except tvNotFound is hidden when its text is empty and
        // shown otherwise. Each one is also selected, which is what lets a marquee-ellipsized
        // TextView scroll.
        for (i in 0 until activity.findViewById<LinearLayout>(R.id.llInfo).childCount) {
            val vw = activity.findViewById<LinearLayout>(R.id.llInfo).getChildAt(i)
            if (vw is TextView && vw.id != R.id.tvNotFound) {
                if (vw.text.isEmpty()) {
                    vw.visibility = View.GONE
                } else {
                    vw.visibility = View.VISIBLE
                }
                vw.isSelected = true
            }
        }
        activity.findViewById<TextView>(R.id.tvVideoName).isSelected = true
        // The tagline view is decided from ent.tagline itself. Null or empty hides it; otherwise
        // it is shown with a dark translucent background and selected.
        if (ent.tagline.isNullOrEmpty()) {
            activity.findViewById<TextView>(R.id.tvTagline).visibility = View.GONE
        } else {
            activity.findViewById<TextView>(R.id.tvTagline).let {
                // Semi-transparent black behind the tagline
                it.background = ColorDrawable(0x66000000)
                it.visibility = View.VISIBLE
                it.isSelected = true
            }
        }

    }

}
