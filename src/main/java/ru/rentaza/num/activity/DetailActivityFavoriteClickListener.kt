/*
 * On each click on the favourite card, adds the activity's current entity to Watch Next or removes
 * it, then swaps the card's icon and label to match the new state.
 */
package ru.rentaza.num.activity

import android.support.v7.widget.CardView
import android.view.View
import android.widget.TextView
import ru.rentaza.num.R
import ru.rentaza.num.channels.WatchNext

class DetailActivityFavoriteClickListener(
    private val card: CardView,
    private val activity: DetailActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Does nothing if the activity has no entity loaded yet.
        val ent = activity.entity ?: return
        // The current membership picks the branch, so repeated clicks alternate between delete and
        // add.
        if (WatchNext.isWatchNext(ent)) {
            WatchNext.delete(ent)
            activity.vcChangeIcon(card, R.drawable.ic_favorite, R.drawable.ic_favorite_border)
            card.findViewById<TextView>(R.id.tvFavorite).setText(R.string.add_favorite)
        } else {
            WatchNext.add(ent)
            activity.vcChangeIcon(card, R.drawable.ic_favorite_border, R.drawable.ic_favorite)
            card.findViewById<TextView>(R.id.tvFavorite).setText(R.string.rem_favorite)
        }
    }
}
