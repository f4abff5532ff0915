/*
 * Prepares a Glide bitmap request for a link, then posts it to the main looper, where
 * SetBackgroundRunnable attaches it to the activity's background image.
 */
package ru.rentaza.num.activity

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

class BackgroundLoader(val activity: DetailActivity, private val link: String) : () -> Unit {
    override fun invoke() {
        // Nothing loads yet: the placeholder, fit and crossfade are only configured, and the load
        // starts when the posted runnable calls into().
        val rb = Glide.with(activity)
            .asBitmap()
            .load(link)
            .fitCenter()
            .placeholder(ColorDrawable(0x3C000000))
            .transition(BitmapTransitionOptions.withCrossFade())


        // The image view must be updated on the main thread
        Handler(Looper.getMainLooper()).post(SetBackgroundRunnable(this, rb))

    }
}
