/*
 * Starts a prepared Glide bitmap request into the activity's background view; into() needs the
 * main thread.
 */
package ru.rentaza.num.activity

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import ru.rentaza.num.R

class SetBackgroundRunnable(private val loader: BackgroundLoader, private val builder: RequestBuilder<Bitmap>):Runnable{
    override fun run() {
        builder.into(loader.activity.findViewById<ImageView>(R.id.iv_background))
    }
}
