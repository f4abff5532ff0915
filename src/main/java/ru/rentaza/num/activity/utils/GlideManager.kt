/*
 * Wraps one Glide request manager for the given context and loads images for posters, thumbnails
 * and backdrops, each with centre cropping and its own disk cache strategy. Every load method
 * starts from glide, applies options, and ends in into or preload. The clear overloads cancel the
 * load on the same target or view.
 */
package ru.rentaza.num.activity.utils

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import jp.wasabeef.glide.transformations.BlurTransformation
import ru.rentaza.num.R

// Принимает контекст в конструкторе, кеширует RequestManager и общие RequestOptions.
class GlideManager(private val context: Context) {

    companion object {
        /**
         * A single translucent black ARGB colour drawable; loadThumbnail accepts it as
         * errorDrawable because that parameter also takes a Drawable.
         */
        val DIM_PLACEHOLDER = ColorDrawable(0x3C000000)
    }

    private val glide = Glide.with(context)

    // Общие опции: CenterCrop и стратегия кеширования
    private val commonOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(true)
        .centerCrop()

    // Общие опции для миниатюр
    private val thumbOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .skipMemoryCache(true)
        .centerCrop()
    /**
     * Загружает постер в указанный target.
     */
    fun loadDetailsPoster(
        url: String,
        target: CustomTarget<Drawable>,
        errorDrawableRes: Any = R.drawable.ep,
        width: Int = context.resources.getDimensionPixelSize(R.dimen.card_width),
        height: Int = context.resources.getDimensionPixelSize(R.dimen.card_height)
    ) {
        // The size is overridden to width by height, which default to the card dimension
        // resources; on failure, errorDrawableRes is passed to error as it is.
        glide.load(url)
            .apply(commonOptions.override(width, height))
            .error(errorDrawableRes)
            .into(target)
    }

    /**
     * Загружает миниатюру.
     * errorDrawable может быть ресурсом или готовым Drawable (dim_placeholder).
     */
    fun loadThumbnail(url: String, imageView: ImageView, errorDrawable: Any = R.drawable.ep) {
        // Thumbnails keep only the source data on disk, the same strategy preload uses, so a
        // preloaded URL can be read from disk here.
        val builder = glide.load(url)
            .apply(thumbOptions)
            .transition(DrawableTransitionOptions.withCrossFade())
        // Only an Int resource id or a Drawable sets an error image; any other value leaves the
        // request without one.
        when (errorDrawable) {
            is Int -> builder.error(errorDrawable)
            is Drawable -> builder.error(errorDrawable)
        }
        builder.into(imageView)
    }

    /**
     * Загружает фоновое изображение с возможностью блюра.
     */
    fun loadBackdrop(url: String, imageView: ImageView, blur: Boolean = false) {
        // Unlike the other loads, backdrops keep the memory cache and store the decoded resource
        // on disk.
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .centerCrop()

        val builder = glide.load(url).apply(options)
        if (blur) builder.transform(BlurTransformation(25, 3))
        builder.into(imageView)
    }

    /**
     * Прогревание кэша.
     */
    fun preload(url: String) {
        // Fetches the URL into the disk cache without any target, using the DATA strategy that
        // thumbnails read from.
        glide.load(url)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .preload()
    }

    /**
     * Cancels any pending load for target; pair it with loadDetailsPoster.
     */
    fun clear(target: CustomTarget<Drawable>) {
        glide.clear(target)
    }

    fun clear(imageView: ImageView) {
        glide.clear(imageView)
    }
}
