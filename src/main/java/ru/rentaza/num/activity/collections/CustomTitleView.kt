/*
 * A leanback title bar that inflates custom_title and hands browse fragments a TitleViewAdapter
 * whose callbacks forward to this view's own setTitle, setBadgeDrawable and
 * setOnSearchClickedListener. Prefs.isSearchShown steers most branches: it decides whether the
 * search orb, info line and clock appear, and how the logo reacts to clicks and focus. setTitle
 * rebuilds the info line of colored-dot icons and resizes the logo on each call. Click and focus
 * listeners for the logo and orb are attached one second later on the main looper, while alpha
 * fades and breath animations start at once.
 */
package ru.rentaza.num.activity.collections

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.PointerIcon
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextClock
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleViewAdapter

import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.breath
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.CImageSpan
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.SpanFormat
import ru.rentaza.num.utils.ThemeUtil
import ru.rentaza.num.utils.Utils

@SuppressLint("PrivateResource")
class CustomTitleView : RelativeLayout, TitleViewAdapter.Provider {
    /**
     * Resting alpha for the search orb, and for the logo when search is hidden; the logo goes to 1
     * on focus and back to this value on blur.
     */
    private val normalAlpha = 0.75f
    private lateinit var mTitleView: TextView
    private lateinit var mLogoView: ImageView
    private lateinit var tClockView: TextClock
    private var mSearchView: SearchOrbView? = null
    private var mInfoView: TextView? = null

    // Colored dot image spans keyed by color resource
    private val dotSpans by lazy {
        // Built on first read, after construction, so context is available; if a drawable fails to
        // load, the non-null assertion below throws at that first read.
        mapOf(
            R.color.red to R.drawable.dot_red,
            R.color.green to R.drawable.dot_green,
            R.color.yellow to R.drawable.dot_yellow,
            R.color.blue to R.drawable.dot_blue
        ).mapValues { (_, res) ->
            val img = AppCompatResources.getDrawable(context, res)?.apply {
                // Left and top start at 1 while right and bottom stay at the intrinsic size, so
                // each dot is drawn one pixel in from its span's top-left corner.
                setBounds(1, 1, intrinsicWidth, intrinsicHeight)
            }
            CImageSpan(img!!)
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The three lateinit views are assigned only here, so every method below relies on
     * custom_title containing them; the orb and info line are nullable and each use of them is
     * null-guarded.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val root = LayoutInflater.from(context).inflate(R.layout.custom_title, this)
        mTitleView = root.findViewById(R.id.text_title)
        mLogoView = root.findViewById(R.id.logo)
        tClockView = root.findViewById(R.id.tclock)
        mSearchView = root.findViewById(R.id.search_orb_view)
        mInfoView = root.findViewById(R.id.titleInfoLine)
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return object : TitleViewAdapter() {
            /**
             * Returning null when search is hidden gives leanback no search affordance to show or
             * focus.
             */
            override fun getSearchAffordanceView(): View? {
                if (Prefs.isSearchShown)
                    return mSearchView
                return null
            }

            override fun setTitle(titleText: CharSequence?) {
                this@CustomTitleView.setTitle(titleText)
            }

            override fun setBadgeDrawable(drawable: Drawable?) {
                this@CustomTitleView.setBadgeDrawable(drawable)
            }

            override fun setOnSearchClickedListener(listener: View.OnClickListener) {
                this@CustomTitleView.setOnSearchClickedListener(listener)
            }

            /**
             * Each view needs both its flag bit and Prefs.isSearchShown; for example, flags with
             * SEARCH_VIEW_VISIBLE but the pref off take the else path and hide the orb.
             */
            override fun updateComponentsVisibility(flags: Int) {
                if (flags and TitleViewAdapter.SEARCH_VIEW_VISIBLE == TitleViewAdapter.SEARCH_VIEW_VISIBLE && Prefs.isSearchShown) {
                    mSearchView?.let { sv ->
                        sv.isVisible = true
                        fadeIn(sv, normalAlpha)
                    }
                } else {
                    mSearchView?.let { sv ->
                        fadeOut(sv, 0f, 150)
                        sv.isVisible = false
                    }
                }
                if (flags and TitleViewAdapter.FULL_VIEW_VISIBLE == TitleViewAdapter.FULL_VIEW_VISIBLE && Prefs.isSearchShown) {
                    mInfoView?.let { inf ->
                        inf.isVisible = true
                        fadeIn(inf, 0.85f)
                    }
                } else {
                    mInfoView?.let { inf ->
                        fadeOut(inf, 0f, 150)
                        inf.isVisible = false
                    }
                }
            }
        }
    }

    /**
     * A null or empty title leaves the previous text and visibility as they were, but the info
     * line and logo size are refreshed on every call.
     */
    fun setTitle(title: CharSequence?) {
        if (title != null && title.isNotEmpty()) {
            mTitleView.text = title
            mTitleView.isVisible = true
        }
        setInfoLine()
        resizeLogo()
    }

    /**
     * A null drawable does nothing. A badge replaces the text title. With search shown, the clock
     * appears and the logo is clickable but not focusable at 0.5 alpha. Otherwise the logo becomes
     * a focusable button after a delay and breathes while unfocused.
     */
    fun setBadgeDrawable(drawable: Drawable?) {
        if (drawable != null) {
            mTitleView.isVisible = false
            if (Prefs.isSearchShown) {
                tClockView.format12Hour = "h:mm"
                tClockView.format24Hour = "HH:mm"
                tClockView.isVisible = true
            }
            mLogoView.apply {
                setImageDrawable(drawable)
                isVisible = true
                if (Prefs.isSearchShown) {
                    setOnClickListener {
                        Utils.startSettings()
                    }
                    isClickable = true
                    isFocusable = false
                    isFocusableInTouchMode = false
                    fadeOut(this, 0.5f)
                } else {
                    // Until this block runs, one second after the call, the logo has no click or
                    // focus handling.
                    Handler(Looper.getMainLooper()).postDelayed({
                        setOnClickListener {
                            Utils.startSettings()
                        }
                        // Focus stops the breath animation and shows the logo fully opaque; losing
                        // focus drops it to normalAlpha and restarts breathing.
                        setOnFocusChangeListener { _, hasFocus ->
                            if (hasFocus) {
                                clearAnimation()
                                alpha = 1f
                            } else {
                                alpha = normalAlpha
                                this.breath()
                            }
                        }
                        isClickable = true
                        isFocusable = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            pointerIcon = PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND)
                    }, 1000)
                    fadeOut(this, normalAlpha)
                    breath()
                }
            }
        }
    }

    /**
     * With search hidden, the listener is ignored and the orb is hidden and unfocusable. Otherwise
     * both colors are resolved now and captured by the focus listener. The orb's own color
     * animation is switched off so these fixed colors show. The click listener is attached after
     * one second.
     */
    fun setOnSearchClickedListener(listener: OnClickListener?) {
        mSearchView?.apply {
            if (Prefs.isSearchShown) {
                val primaryColor = ThemeUtil.getColorFromAttr(context, R.attr.colorPrimary)
                val whiteColor = ContextCompat.getColor(context, R.color.tv_white)
                enableOrbColorAnimation(false)

                Handler(Looper.getMainLooper()).postDelayed({
                    setOnOrbClickedListener(listener)
                    setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            clearAnimation()
                            orbColors = SearchOrbView.Colors(0, 0, primaryColor)
                        } else {
                            orbColors = SearchOrbView.Colors(0, 0, whiteColor)
                            this.breath()
                        }
                    }
                    isClickable = true
                    isFocusable = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        pointerIcon = PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND)
                }, 1000)
                isVisible = true
                alpha = normalAlpha
                this.breath()
            } else {
                isClickable = false
                isFocusable = false
                isVisible = false
            }
        }
    }

    /**
     * fadeIn and fadeOut have identical bodies; the target alpha, not the name, sets the direction
     * of the animation.
     */
    private fun fadeIn(view: View, alpha: Float, dur: Long = 500) {
        view.animate().apply {
            this.alpha(alpha).duration = dur
        }
    }

    private fun fadeOut(view: View, alpha: Float, dur: Long = 500) {
        view.animate().apply {
            this.alpha(alpha).duration = dur
        }
    }

    /**
     * Changes the logo's existing layout params in place from the logo_width and logo_height
     * dimensions; the clock is enlarged to 20 sp and padded only in search mode.
     */
    private fun resizeLogo() {
        val width = resources.getDimensionPixelSize(R.dimen.logo_width)
        val height = resources.getDimensionPixelSize(R.dimen.logo_height)
        val lp = mLogoView.layoutParams
        lp.width = width
        lp.height = height
        if (Prefs.isSearchShown) {
            tClockView.textSize = 20f
            tClockView.setPadding(0, Utils.dp2px(context, 5f), 0, 0)
        }
    }

    /**
     * Builds six one-character spans, each carrying an icon, and passes them in this fixed order
     * (red, green, yellow, blue, italic, menu) to SpanFormat.format with the title_infoline
     * string.
     */
    private fun setInfoLine() {
        val rd = SpannableString(" ").apply {
            setSpan(dotSpans[R.color.red], 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val gr = SpannableString(" ").apply {
            setSpan(dotSpans[R.color.green], 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val yl = SpannableString(" ").apply {
            setSpan(dotSpans[R.color.yellow], 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val bl = SpannableString(" ").apply {
            setSpan(dotSpans[R.color.blue], 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val italicIcon = SpannableString(" ").apply {
            // Uses the application context rather than the view's; if the drawable is missing,
            // this span stays a plain space with no icon.
            AppCompatResources.getDrawable(App.context, R.drawable.info_italic)
                ?.apply {
                    setBounds(0, 1, intrinsicWidth, intrinsicHeight)
                    setSpan(
                        CImageSpan(this),
                        0,
                        1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
        }

        val menuIcon = SpannableString(" ").apply {
            AppCompatResources.getDrawable(App.context, R.drawable.info_menu)
                ?.apply {
                    setBounds(0, 1, intrinsicWidth, intrinsicHeight)
                    setSpan(
                        CImageSpan(this),
                        0,
                        1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

        }
        mInfoView?.text = SpanFormat.format(
            context.getString(R.string.title_infoline),
            rd, gr, yl, bl, italicIcon, menuIcon
        )
    }
}
