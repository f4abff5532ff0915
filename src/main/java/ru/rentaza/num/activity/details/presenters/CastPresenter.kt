/*
 * Fills a card view from a Cast item. It loads the profile image as a thumbnail, or the default
 * poster when there is no path, then shows the name with the character in parentheses. The text is
 * set to 16sp when the card has 2 or 3 rows.
 */
package ru.rentaza.num.activity.details.presenters

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import ru.rentaza.num.R
import ru.rentaza.num.tmdb.model.person.Cast

class CastPresenter : CardPresenter() {
    override fun onBindView(view: View, item: Any?) {
        val cast = item as Cast?
        var name = cast?.name
        val poster = cast?.profile_path
        val character = cast?.character

        val imgView = view.findViewById<ImageView>(R.id.ivPoster)
        // An empty profile path is treated like a missing one, so the card never asks for a
        // thumbnail with an empty path.
        if (poster != null && poster.isNotEmpty()) {
            glideManager.loadThumbnail(poster, imgView)
        } else {
            imgView.setImageDrawable(defaultPoster)
        }

        // For example, name "Ann" with character "Hero" becomes "Ann (Hero)".
        if (character != null && character.isNotEmpty()) {
            name += " (${character})"
        }

        val textViewCard = view.findViewById<TextView>(R.id.tvCardText)
        // The layout may lack the text view, in which case only the image is bound.
        if (textViewCard != null) {
            textViewCard.text = name
            if (numRows == 2 || numRows == 3) {
                textViewCard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
    }
}
