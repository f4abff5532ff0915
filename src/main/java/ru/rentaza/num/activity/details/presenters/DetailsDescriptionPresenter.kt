/*
 * Turns a movie or TV Entity into a leanback details description block made of a title, a labelled
 * subtitle, an HTML body of facts and an overview text. onBindViewHolder first fills the texts
 * from the entity. The configure steps then hide empty views and set fonts, line spacing and top
 * margins derived from baseline dimensions and font metrics. A pre-draw listener, armed when the
 * view attaches or the title's bounds change, trims title lines and body max lines until the
 * layout settles, then removes itself. Fonts and the tag colour load lazily from App.context once
 * per presenter and are shared by every holder it binds.
 */
package ru.rentaza.num.activity.details.presenters

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.BidiFormatter
import androidx.core.text.HtmlCompat
import androidx.core.text.TextDirectionHeuristicsCompat
import androidx.leanback.widget.Presenter
import java.util.Locale
import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.margin
import ru.rentaza.num.activity.utils.pxToDp
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.activity.views.LabelsTextView
import ru.rentaza.num.app.App
import ru.rentaza.num.tmdb.model.entity.Entity

class DetailsDescriptionPresenter : Presenter() {
    /**
     * Loaded on first use; nullable because ResourcesCompat.getFont returns Typeface?, and the
     * value is passed straight to the text views.
     */
    private val regularFont: Typeface? by lazy {
        ResourcesCompat.getFont(
            App.context,
            R.font.ae_regular
        )
    }
    private val lightFont: Typeface? by lazy {
        ResourcesCompat.getFont(
            App.context,
            R.font.ae_light
        )
    }
    private val normalFont: Typeface? by lazy {
        ResourcesCompat.getFont(
            App.context,
            R.font.ae
        )
    }

    /**
     * Formats the ARGB colour int as uppercase hex and drops the first two digits (the alpha
     * byte), so 0xFF336699 becomes "FF336699" and then "336699", ready to follow '#' in a font
     * tag.
     */
    private val tagColorString by lazy {
        val tagColor = ContextCompat.getColor(App.context, R.color.tv_white)
        val hex = String.format("%X", tagColor)
        hex.substring(2)
    }

    /**
     * RGB hex used for the caption part ("Status:", "Genres:" and so on) of each body line.
     */
    private val labelColorString = "999999"

    /**
     * Caches the child views, plus spacing and font metrics read once at construction, so binding
     * only sets texts, margins and line counts.
     */
    class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        /**
         * Non-null exactly while a listener is registered on the view tree; addPreDrawListener
         * checks it so only one listener is registered at a time.
         */
        private var mPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null
        val title: TextView = view.findViewById(R.id.lb_details_description_title)
        val subtitle: LabelsTextView = view.findViewById(R.id.lb_details_description_subtitle)
        val body: TextView = view.findViewById(R.id.lb_details_description_body)
        val desc: TextView = view.findViewById(R.id.lb_details_description)
        val more: Button = view.findViewById(R.id.more_details)

        /**
         * Property initializers and init blocks run in declaration order, so setLanguage runs
         * before any of the resource reads below.
         */
        init {
            App.context.setLanguage()
        }

        val mTitleLineSpacing: Int = view.resources
            .getDimensionPixelSize(R.dimen.lb_details_description_title_line_spacing)
        /**
         * Measured from the layout's own typeface and size, before configureTitle swaps in
         * lightFont, so the margins use these metrics and not the bound font's.
         */
        val mTitleFontMetricsInt: Paint.FontMetricsInt = getFontMetricsInt(title)
        /**
         * Ascent is negative, so a 40px baseline dimension and an ascent of -30 give a 10px top
         * margin that puts the first baseline 40px from the top.
         */
        val mTitleMargin = view.resources
            .getDimensionPixelSize(R.dimen.lb_details_description_title_baseline) +
                mTitleFontMetricsInt.ascent
        /**
         * Captured from the layout so configureTitle can restore it after the pre-draw listener
         * has lowered maxLines for an earlier item.
         */
        val mTitleMaxLines = title.maxLines

        val mSubtitleFontMetricsInt: Paint.FontMetricsInt =
            getFontMetricsInt(subtitle.descTextView)

        val mUnderTitleBaselineMargin = view.resources
            .getDimensionPixelSize(R.dimen.lb_details_description_under_title_baseline_margin)
        val mUnderSubtitleBaselineMargin = view.resources
            .getDimensionPixelSize(R.dimen.lb_details_description_under_subtitle_baseline_margin)
        val mBodyLineSpacing: Int = view.resources
            .getDimensionPixelSize(R.dimen.lb_details_description_body_line_spacing)
        val mBodyFontMetricsInt: Paint.FontMetricsInt = getFontMetricsInt(body)

        val mBodyMaxLines =
            view.resources.getInteger(R.integer.lb_details_description_body_max_lines)
        val mBodyMinLines =
            view.resources.getInteger(R.integer.lb_details_description_body_min_lines)

        init {
            body.maxLines = mBodyMaxLines
            // Re-arms the fit check only when the title's bounds actually change; a layout pass
            // that leaves them equal does nothing.
            title.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                    return@addOnLayoutChangeListener
                }
                addPreDrawListener()
            }
        }

        fun addPreDrawListener() {
            if (mPreDrawListener != null) return

            mPreDrawListener = ViewTreeObserver.OnPreDrawListener {
                // Returning false cancels this frame and forces another layout; the listener stays
                // registered and checks again. A 3-line title with the subtitle below the view's
                // bottom drops to 2 lines, then 1, until it fits or only one line is left.
                if (subtitle.visibility == View.VISIBLE && subtitle.top > view.height) {
                    // drop title lines one by one until the subtitle fits inside the view
                    if (title.lineCount > 1) {
                        title.maxLines = title.lineCount - 1
                        return@OnPreDrawListener false
                    }
                }

                // set smaller max lines if there are more than one title lines
                val maxLines = if (title.lineCount > 1) mBodyMinLines else mBodyMaxLines
                // Changing maxLines only when it differs lets the loop end; once title and body
                // agree, control falls through to removal.
                if (body.maxLines != maxLines) {
                    body.maxLines = maxLines
                    return@OnPreDrawListener false
                }

                // The layout is stable, so the listener unregisters itself and this frame is
                // drawn.
                removePreDrawListener()
                true
            }
            view.viewTreeObserver.addOnPreDrawListener(mPreDrawListener)
        }

        /**
         * Does nothing when no listener is registered, so detach and self-removal can both call
         * it.
         */
        fun removePreDrawListener() {
            mPreDrawListener?.apply {
                view.viewTreeObserver.removeOnPreDrawListener(this)
                mPreDrawListener = null
            }
        }

        /**
         * A Paint with the view's size and typeface yields integer metrics where ascent is
         * negative and descent positive, which the margin formulas rely on.
         */
        private fun getFontMetricsInt(textView: TextView): Paint.FontMetricsInt {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = textView.textSize
            paint.typeface = textView.typeface
            return paint.fontMetricsInt
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.details_description, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        val vh = viewHolder as ViewHolder
        val ctx: Context = vh.view.context

        // Texts must be set first, because each configure step decides visibility from the text
        // already in its view.
        onBindDescription(vh, item)

        configureTitle(vh, ctx)
        configureSubtitle(vh, ctx)
        // configureBody reads the subtitle's and title's visibility, so it has to run after
        // configureTitle and configureSubtitle.
        configureBody(vh, ctx)
        configureDescription(vh)
    }

    /**
     * Attaching arms the fit check, so a reused view is re-measured for its new content.
     */
    override fun onViewAttachedToWindow(holder: Presenter.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as ViewHolder).addPreDrawListener()
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        // no op
    }

    /**
     * Removed before super so no pre-draw callback runs on a view that is leaving the window.
     */
    override fun onViewDetachedFromWindow(holder: Presenter.ViewHolder) {
        (holder as ViewHolder).removePreDrawListener()
        super.onViewDetachedFromWindow(holder)
    }

    private fun configureTitle(vh: ViewHolder, ctx: Context) {
        if (vh.title.text.isEmpty()) {
            vh.title.visibility = View.GONE
            return
        } else {
            vh.title.visibility = View.VISIBLE
        }

        vh.title.apply {
            setLineSpacing(
                vh.mTitleLineSpacing - lineHeight + lineSpacingExtra,
                lineSpacingMultiplier
            )
            // Resets any reduction the pre-draw listener made while showing a longer title.
            maxLines = vh.mTitleMaxLines
            typeface = lightFont
        }

        setTopMargin(vh.title, vh.mTitleMargin)
    }

    private fun configureSubtitle(vh: ViewHolder, ctx: Context) {
        // Hidden only when the main text and all three label views are empty; a label view that is
        // null counts as empty.
        if (vh.subtitle.text.isNullOrEmpty() && vh.subtitle.seasonsView?.text.isNullOrEmpty() && vh.subtitle.ratingView?.text.isNullOrEmpty() && vh.subtitle.certificationView?.text.isNullOrEmpty()) {
            vh.subtitle.visibility = View.GONE
            return
        } else {
            vh.subtitle.visibility = View.VISIBLE
        }

        if (vh.title.visibility == View.VISIBLE) {
            // The gap from the title's last descent to the subtitle's ascent, converted to dp for
            // margin; a 60px baseline margin, ascent -20 and descent 8 give 32px before
            // conversion.
            vh.subtitle.margin(
                top = pxToDp(
                    ctx,
                    vh.mUnderTitleBaselineMargin + vh.mSubtitleFontMetricsInt.ascent - vh.mTitleFontMetricsInt.descent
                )
            )
        } else {
            vh.subtitle.margin(top = 0f)
        }
        vh.subtitle.descTextView.typeface = regularFont
    }

    private fun configureBody(vh: ViewHolder, ctx: Context) {
        if (vh.body.text.isEmpty()) {
            vh.body.visibility = View.GONE
            return
        } else {
            vh.body.visibility = View.VISIBLE
        }

        vh.body.apply {
            // The 1.12 multiplier stretches lines beyond the spacing target set by the additive
            // part.
            setLineSpacing(
                vh.mBodyLineSpacing - lineHeight + lineSpacingExtra,
                lineSpacingMultiplier * 1.12f
            )
        }

        // The body is spaced from the nearest visible block above it: the subtitle first, else the
        // title, else no margin.
        val topMargin: Int = when {
            vh.subtitle.visibility == View.VISIBLE -> {
                vh.mUnderSubtitleBaselineMargin + vh.mBodyFontMetricsInt.ascent - vh.mSubtitleFontMetricsInt.descent
            }
            vh.title.visibility == View.VISIBLE -> {
                vh.mUnderTitleBaselineMargin + vh.mBodyFontMetricsInt.ascent - vh.mTitleFontMetricsInt.descent
            }
            else -> 0
        }
        setTopMargin(vh.body, topMargin)
        vh.body.typeface = normalFont
    }

    private fun configureDescription(vh: ViewHolder) {
        if (vh.desc.text.isEmpty()) {
            vh.desc.visibility = View.GONE
            return
        } else {
            vh.desc.visibility = View.VISIBLE
        }

        vh.desc.apply {
            setLineSpacing(
                vh.mBodyLineSpacing - lineHeight + lineSpacingExtra,
                lineSpacingMultiplier * 1.1f
            )
            // Both the description and the more button start fully transparent; nothing in this
            // class sets their alpha back.
            alpha = 0f
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            // Margins scale with the line height, so a 40px line gives a 10px top and a 40px
            // bottom margin.
            lp.topMargin = lineHeight / 4
            lp.bottomMargin = lineHeight
        }
        vh.more.alpha = 0f
    }

    private fun onBindDescription(vh: ViewHolder, item: Any?) {
        val ctx: Context = vh.view.context

        // Items that are not an Entity leave the previous texts in place, and the configure steps
        // then run on that old text.
        val entity = item as? Entity ?: return

        with(vh) {
            this.title.text = entity.title

            val subtitleParts = mutableListOf<String>().apply {
                // The original title is shown only when it differs from the title; RTL text is
                // wrapped with directional marks so it does not reorder the " · " separators
                // around it.
                entity.original_title?.takeIf { it.isNotEmpty() && it != entity.title }?.let {
                    val bidi = BidiFormatter.getInstance()
                    add(if (bidi.isRtl(it)) bidi.unicodeWrap(it, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR) else it)
                }
                entity.year?.takeIf { it.isNotEmpty() }?.let { add(it) }
            }

            // Seasons appear only for media_type "tv", for example 3 becomes "S3"; any other type
            // gives an empty label.
            val seasonText = if (entity.media_type == "tv") entity.number_of_seasons?.let { "S$it" } ?: "" else ""
            // Only positive ratings are shown, with one decimal in the default locale, so 7.46
            // becomes "7.5" and the separator may be a comma.
            val ratingText = entity.vote_average?.takeIf { it > 0 }?.let { String.format("%.1f", it) } ?: ""
            val certText = entity.certification?.takeIf { it.isNotBlank() } ?: ""

            // 135 minutes gives "2" plus the hr string and "15" plus the min string; 60 gives only
            // the hours part, and trim removes the leftover space.
            entity.runtime?.takeIf { it > 0 }?.let { runtime ->
                val hours = if (runtime / 60 > 0) "${runtime / 60} ${ctx.getString(R.string.hr)}" else ""
                val minutes = if (runtime % 60 > 0) "${runtime % 60} ${ctx.getString(R.string.min)}" else ""
                subtitleParts.add("$hours $minutes".trim())
            }

            this.subtitle.setTexts(subtitleParts.joinToString(" · "), seasonText, ratingText, certText)

            val description = buildString {
                // Every field is passed through toHTML so characters such as '<' or '&' show
                // literally instead of being parsed as markup.
                entity.tagline?.takeIf { it.isNotEmpty() }?.let { append("<font color='#$tagColorString'>${it.toHTML()}</font><br/>") }
                entity.status?.let { status ->
                    val statuses = mapOf("Planned" to 1, "Returning Series" to 2, "Pilot" to 3, "In Production" to 4, "Ended" to 5, "Canceled" to 6, "Rumored" to 7, "Post Production" to 8, "Released" to 9)
                    // Status strings outside the map are skipped; each matched status picks its
                    // entry from the entity_status array by index, so "Ended" reads item 5.
                    statuses[status]?.let { idx ->
                        val s = ctx.resources.getStringArray(R.array.entity_status)[idx]
                        append("<b><font color='#$labelColorString'>${ctx.getString(R.string.status)}:</font> </b>${s.toHTML()}<br/>")
                    }
                }
                // Capitalises the first letter of each genre name; a null genre or name adds an
                // empty item between commas.
                entity.genres?.joinToString(", ") { it?.name?.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }.orEmpty() }?.takeIf { it.isNotEmpty() }?.let {
                    append("<b><font color='#$labelColorString'>${ctx.getString(R.string.genres)}:</font> </b>${it.toHTML()}<br/>")
                }
                // production_countries wins whenever it is non-null, even if empty, in which case
                // origin_country is not used and the line is left out.
                val countries = entity.production_countries?.joinToString(", ") { it.name.orEmpty() } ?: entity.origin_country?.joinToString(", ").orEmpty()
                if (countries.isNotEmpty()) {
                    append("<b><font color='#$labelColorString'>${ctx.getString(R.string.countries)}:</font> </b>${countries.toHTML()}<br/>")
                }
                entity.production_companies?.joinToString(", ") { it.name.orEmpty() }?.takeIf { it.isNotEmpty() }?.let {
                    append("<b><font color='#$labelColorString'>${ctx.getString(R.string.networks)}:</font> </b>${it.toHTML()}<br/>")
                }
            }
            // The body HTML is built from escaped fields, while the overview is parsed as HTML
            // without escaping.
            this.body.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY)
            this.desc.text = HtmlCompat.fromHtml(entity.overview.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    private fun setTopMargin(textView: TextView, topMargin: Int) {
        // Edits the existing MarginLayoutParams in place; a parent whose params are another type
        // would throw ClassCastException here.
        val lp = textView.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = topMargin
    }

    // Encodes every character that is not a letter or digit as a hex character reference
    private fun String.toHTML(): String {
        val sb = StringBuilder()
        for (i in 0..<this.length) {
            val c = this[i]
            // "a&b" becomes "a&#x26;b" and a space becomes "&#x20;".
            sb.append(if (!c.isLetterOrDigit()) "&#x${Integer.toString(c.code, 16)};" else c)
        }
        return sb.toString()
    }
}
