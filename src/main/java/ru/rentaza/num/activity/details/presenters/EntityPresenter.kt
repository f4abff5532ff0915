/*
 * Fills a card view from an Entity item: the poster image, the title with the year in parentheses,
 * a rating with one decimal, and a certification label. The rating and certification toggles are
 * read from Prefs once, when the presenter is built. A later change to them therefore only affects
 * presenters created after it. When numRows is 2 or 3 the text sizes are set smaller; any other
 * row count keeps the sizes from the layout.
 */
package ru.rentaza.num.activity.details.presenters

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ru.rentaza.num.R
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs

class EntityPresenter : CardPresenter() {
    private val isRatingsShown = Prefs.isRatingsShown()
    private val isCertsShown = Prefs.isCertsShown()

    override fun onBindView(view: View, item: Any?) {
        // A null item is accepted. Every value then keeps its fallback (empty poster and title,
        // rate 0.0), so the card shows defaultPoster, an empty title and no rating.
        val entity = item as Entity?
        val poster = entity?.poster_path ?: ""
        var year = ""
        var title = entity?.title ?: ""
        var rate = 0.0

        entity?.let {
            it.year?.let { yearStr -> year = yearStr }
            it.vote_average?.let { voteAvg -> rate = voteAvg }
        }

        // Setup poster
        val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
        // Only an empty path chooses defaultPoster; any other string goes to
        // glideManager.loadThumbnail as it is.
        if (poster.isNotEmpty()) {
            glideManager.loadThumbnail(poster, ivPoster)
        } else {
            ivPoster.setImageDrawable(defaultPoster)
        }

        // Setup title
        val yearText = if (year.isNotEmpty()) " ($year)" else ""
        // For example, title "Heat" with year "1995" becomes "Heat (1995)". If there is no year,
        // the title is left bare.
        title = title + yearText
        view.findViewById<TextView>(R.id.tvCardText)?.apply {
            text = title
            if (numRows == 2 || numRows == 3) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }

        // Setup rating
        view.findViewById<TextView>(R.id.tvRate)?.apply {
            // A rate of 0 also stands for a missing vote_average, so both cases hide the view.
            visibility = if (rate > 0 && isRatingsShown) View.VISIBLE else View.GONE

            text = when {
                // The format uses the default locale, so a comma decimal separator is turned back
                // into a dot. For example, 7.25 becomes "7.3". Values of 10.0 or more show as
                // "10".
                rate < 10.0 -> String.format("%.1f", rate).replace(',', '.')
                else -> "10"
            }

            when (numRows) {
                2 -> setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                3 -> setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            }
        }

        // Setup certification
        view.findViewById<TextView>(R.id.tvCert)?.apply {
            // The label is hidden when the certification is null or blank, or when the preference
            // is off.
            visibility = if (entity?.certification.isNullOrBlank() || !isCertsShown) View.GONE else View.VISIBLE
            text = entity?.certification

            when (numRows) {
                2 -> setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                3 -> setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            }
        }
    }
}
