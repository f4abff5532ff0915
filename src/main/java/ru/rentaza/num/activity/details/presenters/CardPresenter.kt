/*
 * Shared base for poster cards in leanback rows: subclasses fill each card in onBindView, while
 * this class sizes the inflated layout to the screen, applies corner and dim settings, and
 * animates focus changes. The context, Glide manager, preference flags, dimensions and colors are
 * lazy properties, read once per presenter instance on first use, so an existing presenter does
 * not see later preference changes. Focus drives onSelect, which scales the card, fades the mask,
 * and recolors the text, background, rating and age label. Unbinding clears the poster through the
 * Glide manager.
 */
package ru.rentaza.num.activity.details.presenters

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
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
import androidx.leanback.widget.Presenter
import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.GlideManager
import ru.rentaza.num.activity.utils.getScreenHeight
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil

/**
 * Subclasses must implement onBindView; overriding onSelect replaces all the shared focus
 * animations unless super is called.
 */
abstract class CardPresenter : Presenter() {

    // Кэш контекста
    val numContext by lazy { setDensity(App.context) }

    // Кэш GlideManager
    val glideManager by lazy { GlideManager(numContext) }

    // Кэш постеров
    val defaultPoster by lazy { AppCompatResources.getDrawable(numContext, R.drawable.ep) }
    val collectionPoster by lazy { AppCompatResources.getDrawable(numContext, R.drawable.ec) }
    val trailerPoster by lazy { AppCompatResources.getDrawable(numContext, R.drawable.et) }

    // Кэш Handler для postDelayed
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // Кэш ArgbEvaluator
    private val argbEvaluator by lazy { ArgbEvaluator() }

    // Кэш параметров
    val numRows by lazy { Prefs.rowCount }
    private val isFlatCovers by lazy { Prefs.isFlatCoversPrefs() }
    private val isNoDimCards by lazy { Prefs.isNoDimCardsPrefs() }
    val isSearchShown by lazy { Prefs.isSearchShown() }

    // Кэш размеров
    val cachedDimensions by lazy {
        // Pixel sizes are resolved against numContext rather than the parent view's context.
        val res = numContext.resources
        Dimensions(
            cardCorners = res.getDimensionPixelSize(R.dimen.card_corners_radius),
            topMarginSearch = res.getDimensionPixelSize(R.dimen.top_row_margin),
            topMargin = res.getDimensionPixelSize(R.dimen.tooltip_y_offset_touch),
            bottomMargin = res.getDimensionPixelSize(R.dimen.lb_browse_padding_bottom)
        )
    }

    // Кэш цветов
    val cachedColors by lazy {
        // The accent color is read from the selected theme's colorAccent attribute through a
        // themed wrapper; the other colors come straight from resources.
        val wrapper = ContextThemeWrapper(numContext, ThemeUtil.selectedTheme)
        Colors(
            white = ContextCompat.getColor(numContext, R.color.tv_white),
            white70 = ContextCompat.getColor(numContext, R.color.white_70),
            black65 = ContextCompat.getColor(numContext, R.color.black_65),
            neon = ContextCompat.getColor(numContext, R.color.neon),
            redWhite = ContextCompat.getColor(numContext, R.color.redwhite),
            accent = ThemeUtil.getColorFromAttr(wrapper, R.attr.colorAccent)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.presenter_card, parent, false)
        // Resizing happens once per view holder at creation, so recycled holders keep the size
        // computed then.
        adjustViewDimensions(layout)
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val view = viewHolder.view
        // The subclass fills the card first; the listener, mask and radius settings below are
        // applied on top of it.
        onBindView(view, item)

        // This replaces any focus listener the subclass set in onBindView.
        view.setOnFocusChangeListener { _, selected ->
            onSelect(view, selected)
        }

        view.findViewById<View>(R.id.vMask)?.let {
            // With dimming off, the mask is removed from layout; onSelect also skips the mask
            // animation in that case.
            if (isNoDimCards) {
                it.background = null
                it.visibility = View.GONE
            }
        }

        // Установка радиуса закругления
        view.findViewById<CardView>(R.id.card_view)?.let {
            // Flat covers get a 1 px radius, which gives nearly square corners.
            it.radius = if (isFlatCovers) 1f else cachedDimensions.cardCorners.toFloat()
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Очистка Glide
        viewHolder.view.findViewById<ImageView>(R.id.ivPoster)?.let {
            glideManager.clear(it)
        }
    }

    abstract fun onBindView(view: View, item: Any?)

    protected open fun onSelect(cardView: View, selected: Boolean) {
        // Анимация при выборе карточки
        val cardScale = if (isFlatCovers) 1.07f else 1.022f
        cardView.animate()
            .scaleX(if (selected) cardScale else 1f)
            .scaleY(if (selected) cardScale else 1f)
            .setDuration(150)
            .start()

        // Анимация маски
        if (!isNoDimCards) {
            // The mask fades out over one second on focus and fades back in when focus leaves.
            cardView.findViewById<View>(R.id.vMask)?.animate()?.alpha(if (selected) 0f else 1f)
                ?.setDuration(1000)?.start()
        }

        // Анимация текста
        cardView.findViewById<TextView>(R.id.tvCardText)?.let {
            it.setTextColor(if (selected) android.graphics.Color.BLACK else cachedColors.white)
            // Selected state is applied after one second. Each focus change posts its own delayed
            // update, and earlier posts are not cancelled.
            mainHandler.postDelayed({
                it.isSelected = selected
            }, 1000)

        }

        // Анимация фона
        val llCardContainer = cardView.findViewById<LinearLayout>(R.id.llCardContainer)
        // The start color is chosen from the focus state rather than read from the view, so an
        // interrupted animation jumps to it.
        animateColorChange(
            view = llCardContainer,
            fromColor = if (selected) cachedColors.black65 else cachedColors.accent,
            toColor = if (selected) cachedColors.accent else cachedColors.black65,
            duration = 500
        )

        // Анимация рейтинга и возраста
        val tvRate = cardView.findViewById<TextView>(R.id.tvRate)
        val tvCert = cardView.findViewById<TextView>(R.id.tvCert)

        tvRate?.isSelected = selected
        tvCert?.isSelected = selected

        // On focus, the rating fades from white to its rating color, and back on blur. For
        // example, "7,5" parses as 7.5, which is above 7, so it turns neon.
        animateColorChange(
            view = tvRate,
            fromColor = if (selected) cachedColors.white else getRateColor(tvRate?.text.toString()),
            toColor = if (selected) getRateColor(tvRate?.text.toString()) else cachedColors.white,
            duration = 250
        )

        animateColorChange(
            view = tvCert,
            fromColor = if (selected) cachedColors.white else getCertColor(tvCert?.text.toString()),
            toColor = if (selected) getCertColor(tvCert?.text.toString()) else cachedColors.white,
            duration = 250
        )
    }

    // Масштабирование карточки под высоту экрана и число рядов
    private fun adjustViewDimensions(view: View) {
        // Without a current activity or a positive screen height, the inflated size is kept.
        App.currentActivity?.let { activity ->
            val height = getScreenHeight(activity)
            if (height > 0) {
                val top = if (isSearchShown) cachedDimensions.topMarginSearch else cachedDimensions.topMargin
                // With one row, half the screen height is used; otherwise the top margin is
                // subtracted. Example: 1080 px screen, 2 rows, top 100, bottom 50 gives 1080 - 100
                // - 50 = 930 px.
                var availableHeight = if (numRows == 1) height / 2 else height - top
                availableHeight -= cachedDimensions.bottomMargin

                // Three rows divide by 2, so each card is sized as if two rows fit. With 930 px
                // available and 3 rows, each card is 465 px tall; integer division drops any
                // remainder.
                val newHeight = if (numRows == 3) (availableHeight / 2).toFloat() else (availableHeight / numRows).toFloat()
                // Width and height share one ratio, keeping the layout's proportions. The inflated
                // layout must have fixed pixel width and height for this ratio to be meaningful.
                val ratio = newHeight / view.layoutParams.height

                // Plain ViewGroup.LayoutParams replace the inflated ones, so any margins they
                // carried are dropped.
                view.layoutParams = ViewGroup.LayoutParams(
                    (view.layoutParams.width * ratio).toInt(),
                    (view.layoutParams.height * ratio).toInt()
                )
            }
        }
    }

    // Вспомогательные методы
    private fun getRateColor(rateText: String): Int {
        // Comma decimal separators are accepted. Unparsable text counts as 0 and stays white, and
        // only ratings strictly above 7 turn neon.
        val rate = rateText.replace(',', '.').toFloatOrNull() ?: 0f
        return if (rate > 7f) cachedColors.neon else cachedColors.white
    }

    private fun getCertColor(certText: String): Int {
        // The plus sign is removed, so "18+" becomes 18 and shows in redWhite; "16+" or unparsable
        // text stays white.
        val cert = certText.replace("+", "").toIntOrNull() ?: 0
        return if (cert >= 18) cachedColors.redWhite else cachedColors.white
    }

    private fun animateColorChange(
        view: View?,
        fromColor: Int,
        toColor: Int,
        duration: Long
    ) {
        // A null view, such as a card without a rating or age label, is ignored.
        view ?: return
        ValueAnimator.ofObject(argbEvaluator, fromColor, toColor).apply {
            this.duration = duration
            addUpdateListener {
                // Only TextView text color and LinearLayout background are animated; for any other
                // view type the animator runs without visible effect.
                when (view) {
                    is TextView -> view.setTextColor(it.animatedValue as Int)
                    is LinearLayout -> view.setBackgroundColor(it.animatedValue as Int)
                }
            }
            start()
        }
    }

    // Кэшированные значения
    data class Dimensions(
        val cardCorners: Int,
        val topMarginSearch: Int,
        val topMargin: Int,
        val bottomMargin: Int
    )

    data class Colors(
        val white: Int,
        val white70: Int,
        val black65: Int,
        val neon: Int,
        val redWhite: Int,
        val accent: Int
    )
}
