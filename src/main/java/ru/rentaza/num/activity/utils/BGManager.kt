/*
 * Loads an image URL into the leanback activity background, center-cropped and optionally blurred,
 * and falls back to a solid color when the load fails or the image is fully transparent. start
 * must run first: it attaches the BackgroundManager and sets defaultBackgroundColor, which
 * setDefaultBackground reads. Only one Glide request is kept in request at a time. Each new load
 * cancels an unfinished earlier one, and the listeners clear the field when they finish. stop
 * releases the manager.
 */
package ru.rentaza.num.activity.utils

import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BackgroundManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import jp.wasabeef.glide.transformations.BlurTransformation
import kotlin.properties.Delegates
import ru.rentaza.num.R
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class BGManager(private val activity: FragmentActivity?) {
    private var mBackgroundManager: BackgroundManager? = null
    /**
     * Delegates.notNull throws if this is read before start assigns it.
     */
    private var defaultBackgroundColor by Delegates.notNull<Int>()
    private var request: FutureTarget<Bitmap>? = null

    fun start() {
        try {
            mBackgroundManager = BackgroundManager.getInstance(activity).apply {
                // Release is left to stop() rather than happening automatically when the activity
                // stops.
                setAutoReleaseOnStop(false)
                if (!isAttached)
                    attach(activity?.window)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (activity != null) {
            defaultBackgroundColor = ContextCompat.getColor(activity.baseContext, R.color.default_bg_color)

            if (Prefs.isNoBgPrefs()) {
                // При отключенном фоне используем черный цвет как default
                defaultBackgroundColor = ContextCompat.getColor(activity.baseContext, R.color.black)
                setDefaultBackground()
            }
        }
    }

    fun stop() {
        mBackgroundManager?.release()
    }

    fun setBackgroundUri(bgUri: String, blur: Boolean = false, radius: Int = 150) {
        updateBackground(bgUri, blur, radius)
    }

    fun setDefaultBackground() {
        if (mBackgroundManager == null)
            return
        if (!activity?.isDestroyed!!)
            mBackgroundManager?.color = defaultBackgroundColor
    }

    private fun updateBackground(uri: String, isBlur: Boolean, blurRadius: Int) {
        val baseTransformation = MultiTransformation(CenterCrop())
        // The blur runs after the crop, using the radius passed to setBackgroundUri (default 150).
        val transformation = if (isBlur) MultiTransformation(CenterCrop(), BlurTransformation(blurRadius, 4)) else baseTransformation

        // Cancels a still-running load so that a slower, earlier image cannot replace this one.
        request?.let {
            if (!it.isDone)
                it.cancel(true)
        }

        // request stays null when activity is null, so no load starts.
        request = activity?.let { act ->
            val width = getScreenWidth(act)
            val height = getScreenHeight(act)

            Glide.with(act)
                .asBitmap()
                .load(uri)
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.bitmapTransform(transformation))
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                        setDefaultBackground()
                        request = null
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target.
                        return true
                    }

                    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        // Check bitmap is fully transparent
                        if (isBitmapFullyTransparent(resource)) {
                            Utils.debugLog("BGManager: Loaded bitmap is fully transparent")
                            setDefaultBackground() // Fallback to default color
                            request = null
                            return true
                        }

                        if (!act.isDestroyed) {
                            mBackgroundManager?.let {
                                // Hands the background a mutable ARGB_8888 copy rather than
                                // Glide's own bitmap.
                                val bg: Bitmap = resource.copy(Bitmap.Config.ARGB_8888, true)
                                it.setBitmap(bg)
                            }
                        }
                        request = null
                        System.gc()
                        return true
                    }
                })
                .submit(width, height)
        }
    }

    private fun isBitmapFullyTransparent(bitmap: Bitmap): Boolean {
        if (bitmap.config == Bitmap.Config.RGB_565) return false  // RGB_565 не поддерживает alpha
        val width = bitmap.width
        val height = bitmap.height
        // Reads every pixel into one IntArray. A 1920x1080 bitmap needs 2,073,600 ints, about 8
        // MB.
        val pixelCount = width * height
        val pixels = IntArray(pixelCount)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Alpha is the top byte of each ARGB int, so any pixel with nonzero alpha makes the result
        // false. A 0x0 bitmap yields true, because all on an empty array is true.
        return pixels.all { pixel -> (pixel shr 24 and 0xFF) == 0 }
    }
}
