/*
 * Renders Leanback cards for three kinds of row items: TmdbId references, Entity objects and
 * EntityCollection tiles. Each card is inflated once and scaled so that the configured number of
 * rows fits the screen height. Binding tags the view with its item, resolves a TmdbId through a
 * TMDB lookup off the main thread, and may fetch an entity again for its certification before
 * filling in the poster, title, rating and certification. Focus changes then drive scale, mask,
 * text-selection and colour animations. Prefs values, dimensions and colours are read lazily, once
 * per presenter instance, so later preference changes reach only a new presenter.
 */
package ru.rentaza.num.activity.collections.presenters

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.leanback.widget.Presenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rentaza.num.R
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.activity.utils.GlideManager
import ru.rentaza.num.activity.utils.isActivityAlive
import ru.rentaza.num.activity.utils.getScreenHeight
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.app.App
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Coroutines
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil

/**
 * A null activity changes several paths: numContext falls back to App.context, cards keep their
 * layout size, and loadPoster always shows the default poster because the alive check needs a
 * non-null activity.
 */
class EntityCollectionPresenter(private val activity: Activity?) : Presenter() {

    /**
     * Posters, dimensions and colours all come from this context, which is the result of
     * setDensity on the activity's base context or, when there is none, on App.context.
     */
    private val numContext: Context by lazy {
        activity?.baseContext?.setDensity() ?: App.context.setDensity()
    }
    private val glideManager: GlideManager by lazy { GlideManager(numContext) }
    /**
     * Posts the delayed title selection in handleTextViews.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val argbEvaluator by lazy { ArgbEvaluator() }

    // Кэшированные значения Prefs
    private val numRows: Int by lazy { Prefs.rowCount }
    /**
     * Each of these flags is read from Prefs on first access and then kept for the life of the
     * presenter.
     */
    private val isFlatCovers: Boolean by lazy { Prefs.isFlatCoversPrefs }
    private val isNoDimCards: Boolean by lazy { Prefs.isNoDimCardsPrefs }
    private val isSearchShown: Boolean by lazy { Prefs.isSearchShown }
    private val isRatingsShown: Boolean by lazy { Prefs.isRatingsShown }
    private val isCertsShown: Boolean by lazy { Prefs.isCertsShown }

    // Ленивые ресурсы
    private val defaultPoster: Drawable? by lazy {
        AppCompatResources.getDrawable(numContext, R.drawable.ep)
    }
    private val backPoster: Drawable? by lazy {
        AppCompatResources.getDrawable(numContext, R.drawable.eb)
    }

    // Размеры, вычисляемые один раз
    private data class Dimensions(
        val cardCorners: Int, val cardHeight: Int, val topMarginSearch: Int,
        val topMargin: Int, val bottomMargin: Int
    )

    /**
     * Argument order matches the constructor, so topMargin comes from tooltip_y_offset_touch and
     * bottomMargin from lb_browse_padding_bottom.
     */
    private val cachedDimensions: Dimensions by lazy {
        Dimensions(
            numContext.resources.getDimensionPixelSize(R.dimen.card_corners_radius),
            numContext.resources.getDimensionPixelSize(R.dimen.card_height),
            numContext.resources.getDimensionPixelSize(R.dimen.top_row_margin),
            numContext.resources.getDimensionPixelSize(R.dimen.tooltip_y_offset_touch),
            numContext.resources.getDimensionPixelSize(R.dimen.lb_browse_padding_bottom)
        )
    }

    // Цвета, вычисляемые один раз
    private data class Colors(
        val white: Int, val white70: Int, val black65: Int, val neon: Int, val redWhite: Int, val accent: Int
    )

    /**
     * Only the accent colour depends on the selected theme, so only it is resolved through a
     * themed wrapper; the fixed colours come from numContext.
     */
    private val cachedColors: Colors by lazy {
        val context = ContextThemeWrapper(numContext, ThemeUtil.selectedTheme)
        Colors(
            ContextCompat.getColor(numContext, R.color.tv_white),
            ContextCompat.getColor(numContext, R.color.white_70),
            ContextCompat.getColor(numContext, R.color.black_65),
            ContextCompat.getColor(numContext, R.color.neon),
            ContextCompat.getColor(numContext, R.color.redwhite),
            ThemeUtil.getColorFromAttr(context, R.attr.colorAccent)
        )
    }

    /**
     * The view is inflated with its parent's layout params but not attached, so
     * adjustViewDimensions can scale those params before the holder exists.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.presenter_entity_collection, parent, false)
        adjustViewDimensions(view)
        return ViewHolder(view)
    }

    /**
     * Example: screen 1080, two rows, search shown with topMarginSearch 100 and bottomMargin 50
     * gives (1080 - 100 - 50) / 2 = 465. With one row the top margin is ignored and half the
     * screen is used: 1080 / 2 - 50 = 490.
     */
    private fun adjustViewDimensions(view: View) {
        activity?.getScreenHeight()?.takeIf { it > 0 }?.let { screenHeight ->
            val topMargin = if (isSearchShown) cachedDimensions.topMarginSearch else cachedDimensions.topMargin
            val maxViewHeight = (if (numRows == 1) {
                screenHeight / 2 - cachedDimensions.bottomMargin
            } else {
                screenHeight - topMargin - cachedDimensions.bottomMargin
            }) / numRows
            // The ratio is the target height over card_height, and width and height are both
            // multiplied by it. Example: 465 / 300 = 1.55, so a layout of 200 x 300 becomes 310 x
            // 465.
            val scaleRatio = maxViewHeight.toFloat() / cachedDimensions.cardHeight
            view.layoutParams = ViewGroup.LayoutParams(
                (view.layoutParams.width * scaleRatio).toInt(),
                (view.layoutParams.height * scaleRatio).toInt()
            )
        }
    }

    /**
     * An item of any other type still gets the tag but leaves the card's views as they were last
     * bound.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // The card remembers its item, so a lookup that ends after the card was recycled is dropped.
        viewHolder.view.tag = item
        when (item) {
            is TmdbId -> bindTmdbId(viewHolder.view, item)
            is Entity -> bindEntity(viewHolder.view, item)
            is EntityCollection -> bindCollection(viewHolder.view)
        }
    }

    /**
     * Clearing both the pending Glide request and the drawable means a recycled card starts
     * without the previous poster.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        viewHolder.view.findViewById<ImageView>(R.id.ivPoster)?.apply {
            glideManager.clear(this)
            setImageDrawable(null)
        }
    }

    private fun bindTmdbId(view: View, tmdbId: TmdbId) {
        Coroutines.launch(this::class.java.name) {
            // The lookup runs off the main thread and binding happens on Main. A null result
            // leaves the view as it was, as does a card bound to another item meanwhile.
            val entity = TMDB.video("${tmdbId.media_type}/${tmdbId.id}")
            withContext(Dispatchers.Main) {
                // Identity comparison: the card still counts as bound only if its tag is this
                // exact TmdbId object.
                if (view.tag === tmdbId) entity?.let { bindEntity(view, it) }
            }
        }
    }

    private fun bindEntity(view: View, entity: Entity) {
        // The certification label needs a value, so an entity without one is fetched again first.
        // If that fetch returns null, the entity is shown as it is; a card bound to another item
        // meanwhile is left alone.
        if (isCertsShown && entity.certification.isNullOrBlank()) {
            // The tag is captured rather than the entity, because when this is reached from
            // bindTmdbId the tag is the TmdbId, not the Entity.
            val item = view.tag
            Coroutines.launch(this::class.java.name) {
                val detailed = TMDB.video("${entity.media_type}/${entity.id}", true)
                withContext(Dispatchers.Main) {
                    if (view.tag === item) setupEntityView(view, detailed ?: entity)
                }
            }
        } else {
            setupEntityView(view, entity)
        }
    }

    /**
     * Collection tiles show the fixed back poster and hide title, rating and certification, but
     * they get the same focus animations as entity cards.
     */
    private fun bindCollection(view: View) {
        view.findViewById<ImageView>(R.id.ivPoster)?.setImageDrawable(backPoster)
        view.findViewById<TextView>(R.id.tvCardText)?.isVisible = false
        view.findViewById<TextView>(R.id.tvRate)?.isVisible = false
        view.findViewById<TextView>(R.id.tvCert)?.isVisible = false
        view.setOnFocusChangeListener { _, hasFocus -> onSelect(view, hasFocus) }
        setupCommonViewSettings(view)
    }

    /**
     * Example: title "Alien" with year "1979" gives "Alien (1979)". A null title with no year
     * gives an empty name, which hides the title view.
     */
    private fun setupEntityView(view: View, entity: Entity) {
        val name = buildString {
            append(entity.title.orEmpty())
            entity.year?.takeIf { it.isNotEmpty() }?.let { append(" ($it)") }
        }
        loadPoster(view, entity)
        setupTitleView(view, name)
        setupRatingView(view, entity.vote_average)
        setupCertificationView(view, entity.certification)
        view.setOnFocusChangeListener { _, hasFocus -> onSelect(view, hasFocus) }
        setupCommonViewSettings(view)
    }

    /**
     * Glide is used only for a non-empty path while the activity is alive; every other case sets
     * defaultPoster.
     */
    private fun loadPoster(view: View, entity: Entity) {
        val poster = view.findViewById<ImageView>(R.id.ivPoster)
        entity.poster_path?.let {
            if (it.isNotEmpty() && activity?.isActivityAlive() == true) {
                glideManager.loadThumbnail(it, poster)
            } else {
                poster.setImageDrawable(defaultPoster)
            }
        } ?: poster.setImageDrawable(defaultPoster)
    }

    /**
     * Text size changes only for two or three rows; any other row count keeps the size from the
     * layout.
     */
    private fun setupTitleView(view: View, name: String) {
        view.findViewById<TextView>(R.id.tvCardText)?.apply {
            isVisible = name.isNotBlank()
            text = name
            when (numRows) {
                2 -> setTextSize(COMPLEX_UNIT_SP, 16f)
                3 -> setTextSize(COMPLEX_UNIT_SP, 12f)
            }
        }
    }

    /**
     * Null, zero or negative ratings, or ratings turned off, hide the badge. Example: 6.84 becomes
     * "6.8", with the locale's comma replaced by a dot; 10.0 or more becomes "10".
     */
    private fun setupRatingView(view: View, rating: Double?) {
        val formattedRate = if ((rating ?: 0.0) > 0 && isRatingsShown) {
            rating?.let { r ->
                if (r < 10) String.format("%.1f", r).replace(',', '.') else "10"
            }
        } else {
            null
        }
        setupRoundedTextView(view, R.id.tvRate, formattedRate)
    }

    private fun setupCertificationView(view: View, cert: String?) {
        val formattedCert = if (!cert.isNullOrBlank() && isCertsShown) cert else null
        setupRoundedTextView(view, R.id.tvCert, formattedCert)
    }

    /**
     * A null or blank text hides the view and also clears its text. Text size follows the same
     * row-count rule as the title.
     */
    private fun setupRoundedTextView(view: View, id: Int, text: String?) {
        view.findViewById<TextView>(id)?.apply {
            isVisible = !text.isNullOrBlank()
            setText(text)
            when (numRows) {
                2 -> setTextSize(COMPLEX_UNIT_SP, 12f)
                3 -> setTextSize(COMPLEX_UNIT_SP, 10f)
            }
        }
    }

    /**
     * The mask is removed only when dimming is off; otherwise it stays as the layout defines it.
     * Flat covers use a 1-pixel radius instead of the cached corner radius.
     */
    private fun setupCommonViewSettings(view: View) {
        if (isNoDimCards) {
            view.findViewById<View>(R.id.vMask)?.apply {
                background = null
                isVisible = false
            }
        }
        view.findViewById<CardView>(R.id.card_view)?.radius =
            if (isFlatCovers) 1f else cachedDimensions.cardCorners.toFloat()
    }

    /**
     * All four effects run on every focus change, both gaining and losing focus, and each one
     * reads its state from the same view.
     */
    private fun onSelect(view: View, isSelected: Boolean) {
        animateScale(view, isSelected)
        animateMask(view, isSelected)
        handleTextViews(view, isSelected)
        animateContainerColors(view, isSelected)
    }

    /**
     * Flat covers scale by 1.07 whatever the row count. Rounded cards scale by 1.025 with one row
     * and by 1.035 otherwise. Losing focus always returns to 1.
     */
    private fun animateScale(view: View, isSelected: Boolean) {
        val scaleFactor = when {
            numRows == 1 && !isFlatCovers -> 1.025f
            isFlatCovers -> 1.07f
            else -> 1.035f
        }
        view.animate()
            .setDuration(150)
            .scaleX(if (isSelected) scaleFactor else 1.0f)
            .scaleY(if (isSelected) scaleFactor else 1.0f)
            .start()
    }

    /**
     * The mask fades out over a second on focus and back in on blur. It is skipped entirely when
     * setupCommonViewSettings has hidden it.
     */
    private fun animateMask(view: View, isSelected: Boolean) {
        if (isNoDimCards) return
        view.findViewById<View>(R.id.vMask)?.animate()?.alpha(if (isSelected) 0f else 1f)
            ?.setDuration(1000)?.start()
    }

    /**
     * The title's selected state follows a second later through mainHandler, while its colour and
     * the badges' selected state change at once.
     */
    private fun handleTextViews(view: View, isSelected: Boolean) {
        view.findViewById<TextView>(R.id.tvCardText)?.apply {
            setTextColor(if (isSelected) Color.BLACK else cachedColors.white)
            mainHandler.postDelayed({ this.isSelected = isSelected }, 1000)
        }
        view.findViewById<TextView>(R.id.tvRate)?.isSelected = isSelected
        view.findViewById<TextView>(R.id.tvCert)?.isSelected = isSelected
    }

    /**
     * The container background goes from black65 to the theme accent on focus and back on blur
     * over 500 ms. The change shows only if the container is a LinearLayout.
     */
    private fun animateContainerColors(view: View, isSelected: Boolean) {
        val cardContainer = view.findViewById<View>(R.id.llCardContainer)
        val (startColor, endColor) = if (isSelected) {
            cachedColors.black65 to cachedColors.accent
        } else {
            cachedColors.accent to cachedColors.black65
        }
        animateColorChange(cardContainer, startColor, endColor, 500)

        val rateView = view.findViewById<TextView>(R.id.tvRate)
        val certView = view.findViewById<TextView>(R.id.tvCert)
        animateRateColor(rateView, isSelected)
        animateCertColor(certView, isSelected)
    }

    /**
     * The badge colour comes from the badge's current text, so it reflects whatever
     * setupRatingView last wrote. On focus the colour animates from white to that colour, and back
     * to white on blur.
     */
    private fun animateRateColor(rateView: TextView?, isSelected: Boolean) {
        rateView?.let {
            val startColor: Int
            val endColor: Int
            if (isSelected) {
                startColor = cachedColors.white
                endColor = getRateColor(it.text.toString())
            } else {
                startColor = getRateColor(it.text.toString())
                endColor = cachedColors.white
            }
            animateColorChange(it, startColor, endColor, 250)
        }
    }

    private fun animateCertColor(certView: TextView?, isSelected: Boolean) {
        certView?.let {
            val startColor: Int
            val endColor: Int
            if (isSelected) {
                startColor = cachedColors.white
                endColor = getCertColor(it.text.toString())
            } else {
                startColor = getCertColor(it.text.toString())
                endColor = cachedColors.white
            }
            animateColorChange(it, startColor, endColor, 250)
        }
    }

    /**
     * Example: "7.5" gives neon, while "7.0" or empty text (parsed as 0) gives white.
     */
    private fun getRateColor(rate: String): Int {
        val rateValue = rate.replace(',', '.').toFloatOrNull() ?: 0f
        return if (rateValue > 7) cachedColors.neon else cachedColors.white
    }

    /**
     * Plus signs are stripped before parsing, so "18+" gives redWhite, "16+" gives white, and
     * non-numeric text counts as 0 and gives white.
     */
    private fun getCertColor(cert: String): Int {
        val certValue = cert.replace("+", "").toIntOrNull() ?: 0
        return if (certValue >= 18) cachedColors.redWhite else cachedColors.white
    }

    /**
     * A null view does nothing. Each call starts a new animator, and it updates only TextView text
     * colour or LinearLayout background; other view types get no visible change.
     */
    private fun animateColorChange(
        view: View?,
        fromColor: Int,
        toColor: Int,
        duration: Long
    ) {
        view ?: return
        ValueAnimator.ofObject(argbEvaluator, fromColor, toColor).apply {
            this.duration = duration
            addUpdateListener { animator ->
                when (view) {
                    is TextView -> view.setTextColor(animator.animatedValue as Int)
                    is LinearLayout -> view.setBackgroundColor(animator.animatedValue as Int)
                }
            }
            start()
        }
    }
}
