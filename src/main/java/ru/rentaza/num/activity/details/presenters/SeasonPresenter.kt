/*
 * Fills a card view from a Season item. The title is the season name, or a localized "season" word
 * followed by the season number when the name is null. The air date, if present, follows in
 * parentheses. The poster is loaded as a thumbnail, or the default poster is shown. The text is
 * enlarged for 2- or 3-row cards.
 */
package ru.rentaza.num.activity.details.presenters

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import ru.rentaza.num.R
import ru.rentaza.num.tmdb.model.entity.Season

class SeasonPresenter : CardPresenter() {
    override fun onBindView(view: View, item: Any?) {
        val seasonData = item as Season?
        var title = seasonData?.name
        // Only a null name triggers the fallback. An empty name is kept as is, so for season 2 the
        // fallback title reads like "Season 2" in the current language.
        if (title == null) {
            title = view.context.getString(R.string.season) + " " + seasonData?.season_number
        }
        var year = seasonData?.air_date
        var poster: String? = seasonData?.poster_path

        val imgView = view.findViewById<ImageView>(R.id.ivPoster)
        if (poster != null && poster.isNotEmpty()) {
            glideManager.loadThumbnail(poster, imgView)
        } else {
            imgView.setImageDrawable(defaultPoster)
        }

        // The air date string is appended exactly as received, without parsing or formatting.
        if (year != null && year.isNotEmpty()) {
            title += " (${year})"
        }

        val textViewCard = view.findViewById<TextView>(R.id.tvCardText)
        // This check lets layouts without the text view still show the poster.
        if (textViewCard != null) {
            textViewCard.text = title
            if (numRows == 2 || numRows == 3) {
                textViewCard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
    }
}
