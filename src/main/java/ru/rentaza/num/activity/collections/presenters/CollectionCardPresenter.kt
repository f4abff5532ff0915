/*
 * Builds and binds leanback card views for collection items. Creating a view holder inflates a
 * card and, when a screen height is known, rescales it so the configured number of rows fits.
 * Binding then loads a backdrop or poster image and a title. Row count, search state, margins, the
 * image loader and the fallback drawable all come from inherited CardPresenter state.
 */
package ru.rentaza.num.activity.collections.presenters

import android.app.Activity
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import ru.rentaza.num.R
import ru.rentaza.num.activity.details.presenters.CardPresenter
import ru.rentaza.num.activity.utils.getScreenHeight
import ru.rentaza.num.content.colletions.model_collections.Collection

class CollectionCardPresenter(private val activity: Activity?) : CardPresenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.presenter_collection, parent, false)

        var screenHeight = 0
        // With a null activity, screenHeight stays 0 and the card keeps its inflated size.
        if (activity != null) screenHeight = activity.getScreenHeight()
        val heightDiv = view.layoutParams.height
        val topMargin =
            if (isSearchShown) cachedDimensions.topMarginSearch
            else cachedDimensions.topMargin
        if (screenHeight > 0) {
            // For example, one row on a 1080 px screen gives 540, then 540 / 1.2 = 450 px target
            // height.
            val screenHeightClear = if (numRows == 1) {
                screenHeight / 2
            } else {
                screenHeight - topMargin - cachedDimensions.bottomMargin
            }
            // scale the card so that numRows rows fit into the free screen height
            var scale =
                if (numRows == 1) (screenHeightClear / 1.2).toFloat() / heightDiv
                else (screenHeightClear / numRows).toFloat() / heightDiv
            // Width and height share one factor, so the aspect ratio is kept; with 900 px free,
            // two rows and a 300 px card, the scale is 450 / 300 = 1.5.
            view.layoutParams =
                ViewGroup.LayoutParams(
                    (view.layoutParams.width * scale).toInt(),
                    (view.layoutParams.height * scale).toInt()
                )
        }
        return Presenter.ViewHolder(view)
    }

    override fun onBindView(view: View, item: Any?) {
        val col = item as Collection?
        val mainImageView: ImageView = view.findViewById(R.id.ivPoster)
        // An empty backdrop path falls back to the poster path, but a null backdrop yields null
        // and the default drawable.
        val background = col?.backdrop_path?.let { bp ->
            if (bp.isNotEmpty()) bp
            else col.poster_path
        }
        if (!background.isNullOrEmpty()) {
            glideManager.loadThumbnail(background, mainImageView, R.drawable.ec)
        } else {
            mainImageView.setImageDrawable(collectionPoster)
        }

        view.findViewById<TextView>(R.id.tvCardText).apply {
            if (!col?.name.isNullOrEmpty())
                text = col!!.name
            else
                setText(R.string.collections)
            // Only two or three rows change the size; other counts keep the layout's text size.
            if (numRows == 2 || numRows == 3)
                setTextSize(COMPLEX_UNIT_SP, 16f)
        }
    }
}
