package ru.rentaza.num.activity.details

import android.graphics.drawable.Drawable
import androidx.leanback.widget.DetailsOverviewRow
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Puts a loaded poster into its details row, and the placeholder back when Glide clears the load.
 */
class PosterTarget(
    private val detailsOverview: DetailsOverviewRow,
    private val fragment: DetailsFragment
) : CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        detailsOverview.imageDrawable = resource
    }

    /**
     * When Glide clears the load, the row shows the placeholder again and this target is dropped
     * from posterTargets.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        detailsOverview.imageDrawable = placeholder
        fragment.posterTargets.remove(detailsOverview)
    }
}
