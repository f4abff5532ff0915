/*
 * Fills a trailer card from a Trailer item using its own presenter_trailer layout. It shows the
 * poster image and a label, and falls back to trailerPoster and a generic string resource when
 * data is missing.
 */
package ru.rentaza.num.activity.details.presenters

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import ru.rentaza.num.R
import ru.rentaza.num.tmdb.model.trailers.Trailer

class TrailerPresenter() : CardPresenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val cardView = LayoutInflater.from(parent.context)
            .inflate(R.layout.presenter_trailer, parent, false)
        return Presenter.ViewHolder(cardView)
    }

    override fun onBindView(view: View, item: Any?) {
        // A null item is accepted; the poster then falls back to an empty path and the label to
        // the string resource.
        val trailer: Trailer? = item as Trailer?
        val poster = trailer?.poster ?: ""

        // Setup poster
        val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
        if (poster.isNotEmpty()) {
            // A non-empty poster is passed to glideManager together with R.drawable.et. An empty
            // path uses trailerPoster directly instead.
            glideManager.loadThumbnail(poster, ivPoster, R.drawable.et)
        } else {
            ivPoster.setImageDrawable(trailerPoster)
        }

        // Setup label
        view.findViewById<TextView>(R.id.tvCardText).apply {
            // A null or empty name falls back to the trailer string resource.
            if (!trailer?.name.isNullOrEmpty()) {
                text = trailer?.name
            } else {
                setText(R.string.trailer)
            }
            // At 2 or 3 rows the label is set to 16sp; other row counts keep the layout size.
            if (numRows == 2 || numRows == 3)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
    }
}
