/*
 * Renders a person's details into a leanback details pane: a name title, a one-line subtitle, an
 * HTML-built info body and an HTML biography. On bind, onBindDescription fills the texts first.
 * Then the configure steps set visibility, line spacing and top margins in order, because each
 * margin depends on whether the views above it are visible. Font metrics and dimensions are cached
 * once per ViewHolder. A pre-draw listener, attached while the view is in a window and re-armed on
 * title layout changes, trims title and body line counts until they fit.
 */
package ru.rentaza.num.activity.actors

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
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
import ru.rentaza.num.activity.utils.pxToDp
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.activity.utils.margin
import ru.rentaza.num.activity.views.LabelsTextView
import ru.rentaza.num.app.App
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.person.Person
import ru.rentaza.num.utils.Utils

class DetailsDescriptionPresenter: Presenter() {

    /**
     * Language codes of TMDB.lang for which the alias shown in the subtitle must be a Cyrillic
     * name.
     */
    private val cyrillicLanguages = setOf("ru", "uk", "be")
    private val tagColorString by lazy {
        // Formats the ARGB colour int as hex and drops the first two digits, which are the alpha
        // byte; for example "FFAABBCC" becomes "AABBCC", usable as an HTML font colour.
        val strColor = String.format("%X", ContextCompat.getColor(App.context, R.color.tv_white))
        strColor.substring(2)
    }
    private val labelColorString = "999999"

    /**
     * Fonts are loaded lazily from App.context on first bind; getFont may yield null, so the
     * fields are nullable.
     */
    private val regularFont: Typeface? by lazy {
        ResourcesCompat.getFont(App.context, R.font.ae_regular)
    }

    private val lightFont: Typeface? by lazy {
        ResourcesCompat.getFont(App.context, R.font.ae_light)
    }

    private val normalFont: Typeface? by lazy {
        ResourcesCompat.getFont(App.context, R.font.ae)
    }

    /**
     * Caches the child views plus their font metrics and spacing resources at creation, so every
     * bind reuses the same layout numbers.
     */
    class ViewHolder(view: View) : Presenter.ViewHolder(view) {

        val title: TextView
        val subtitle: LabelsTextView
        val body: TextView
        val desc: TextView
        val more: Button
        val mTitleLineSpacing: Int
        val mTitleFontMetricsInt: Paint.FontMetricsInt
        val mTitleMargin: Int
        val mTitleMaxLines: Int
        val mSubtitleFontMetricsInt: Paint.FontMetricsInt
        val mUnderTitleBaselineMargin: Int
        val mUnderSubtitleBaselineMargin: Int
        val mBodyLineSpacing: Int
        val mBodyFontMetricsInt: Paint.FontMetricsInt
        val mBodyMaxLines: Int
        val mBodyMinLines: Int
        private var mPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

        init {
            title = view.findViewById(R.id.lb_details_description_title)
            subtitle = view.findViewById(R.id.lb_details_description_subtitle)
            body = view.findViewById(R.id.lb_details_description_body)
            desc = view.findViewById(R.id.lb_details_description)
            more = view.findViewById(R.id.more_details)
            App.context.setLanguage()

            mTitleLineSpacing =
                    view.resources.getDimensionPixelSize(R.dimen.lb_details_description_title_line_spacing)
            mTitleFontMetricsInt = getFontMetricsInt(title)
            // The ascent is negative, so this margin places the first baseline at the baseline
            // dimension; for example, baseline 40 px with ascent -30 px gives a 10 px top margin.
            mTitleMargin =
                    view.resources.getDimensionPixelSize(R.dimen.lb_details_description_title_baseline) +
                            mTitleFontMetricsInt.ascent
            // Keeps the inflated limit so each bind can undo the shrinking done by the pre-draw
            // listener.
            mTitleMaxLines = title.maxLines

            mSubtitleFontMetricsInt = getFontMetricsInt(subtitle.descTextView)
            mUnderTitleBaselineMargin =
                    view.resources.getDimensionPixelSize(R.dimen.lb_details_description_under_title_baseline_margin)
            mUnderSubtitleBaselineMargin =
                    view.resources.getDimensionPixelSize(R.dimen.lb_details_description_under_subtitle_baseline_margin)

            mBodyLineSpacing =
                    view.resources.getDimensionPixelSize(R.dimen.lb_details_description_body_line_spacing)
            mBodyFontMetricsInt = getFontMetricsInt(body)
            mBodyMaxLines =
                    view.resources.getInteger(R.integer.lb_details_description_body_max_lines)
            mBodyMinLines =
                    view.resources.getInteger(R.integer.lb_details_description_body_min_lines)
            body.maxLines = mBodyMaxLines

            // Only real bound changes re-arm the fit check; a relayout with identical bounds
            // returns early.
            title.addOnLayoutChangeListener { _: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom)
                    return@addOnLayoutChangeListener
                addPreDrawListener()
            }
        }

        fun addPreDrawListener() {
            // Installing at most one listener keeps repeated attach and layout events from
            // stacking duplicates.
            if (null != mPreDrawListener)
                return
            mPreDrawListener = ViewTreeObserver.OnPreDrawListener {
                // If the subtitle was pushed below the holder view, the title loses one line and
                // the frame is cancelled. Relayout then runs this check again, until the subtitle
                // fits or the title is down to one line.
                if (subtitle.visibility == View.VISIBLE && subtitle.top > view.height
                        && title.lineCount > 1
                ) {
                    title.maxLines = title.lineCount - 1
                    return@OnPreDrawListener false
                }

                // A wrapped title leaves less room, so the body gets its minimum line count;
                // otherwise it gets the maximum.
                val targetMaxLines: Int =
                        if (title.lineCount > 1) mBodyMinLines else mBodyMaxLines
                if (body.maxLines != targetMaxLines) {
                    body.maxLines = targetMaxLines
                    return@OnPreDrawListener false
                }

                // Once nothing changed, the listener removes itself and lets the frame draw, so it
                // costs nothing until re-armed.
                removePreDrawListener()
                true
            }
            view.viewTreeObserver.addOnPreDrawListener(mPreDrawListener)
        }

        fun removePreDrawListener() {
            mPreDrawListener?.let {
                view.viewTreeObserver.removeOnPreDrawListener(it)
                // Clearing the field lets a later addPreDrawListener install a fresh listener.
                mPreDrawListener = null
            }
        }

        private fun getFontMetricsInt(textView: TextView): Paint.FontMetricsInt {
            // Builds a standalone Paint from the view's current size and typeface, so the metrics
            // reflect the inflated style, not fonts assigned later in bind.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = textView.textSize
            paint.typeface = textView.typeface
            return paint.fontMetricsInt
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.details_description, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // A null item leaves the holder untouched. Texts are set before the configure steps
        // because those decide visibility from the texts.
        item?.let {
            val vh = viewHolder as ViewHolder

            val ctx = vh.view.context
            onBindDescription(vh, it)
            configureTitle(vh, ctx)
            configureSubtitle(vh, ctx)
            configureBody(vh, ctx)
            configureDescription(vh)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}

    override fun onViewAttachedToWindow(holder: Presenter.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as ViewHolder).addPreDrawListener()
    }

    override fun onViewDetachedFromWindow(holder: Presenter.ViewHolder) {
        (holder as ViewHolder).removePreDrawListener()
        super.onViewDetachedFromWindow(holder)
    }

    private fun configureTitle(vh: ViewHolder, ctx: Context) {
        val titleText = vh.title.text
        if (TextUtils.isEmpty(titleText)) {
            vh.title.visibility = View.GONE
        } else {
            vh.title.visibility = View.VISIBLE

            vh.title.let {
                // Sets the extra spacing so that, with the multiplier unchanged, the line height
                // becomes the target. For example, a 40 px line with 0 extra and a 50 px target
                // gets 10 px extra.
                it.setLineSpacing(vh.mTitleLineSpacing - it.lineHeight + it.lineSpacingExtra,
                        it.lineSpacingMultiplier)

                it.maxLines = vh.mTitleMaxLines

                // The light font is applied after the metrics were cached in the ViewHolder, so
                // those metrics do not change with it.
                it.typeface = lightFont
            }

            // Reset top margin to the title baseline
            setTopMargin(vh.title, vh.mTitleMargin)
        }
    }

    private fun configureSubtitle(vh: ViewHolder, ctx: Context) {
        vh.subtitle.let {
            val subtitleText = it.text
            // The optional parts are read with safe calls; a missing view yields null, which
            // TextUtils.isEmpty treats as empty.
            val seasons = it.seasonsView?.text
            val rating = it.ratingView?.text
            val certification = it.certificationView?.text
            if (TextUtils.isEmpty(subtitleText) && TextUtils.isEmpty(seasons) &&
                    TextUtils.isEmpty(rating) && TextUtils.isEmpty(certification)
            ) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                //margin
                if (vh.title.visibility == View.VISIBLE) {
                    // The gap is the subtitle ascent minus the title descent plus the under-title
                    // margin, converted with pxToDp before being handed to margin. For example,
                    // -20 - 6 + 40 gives 14 px.
                    it.margin(
                        top = ctx.pxToDp(
                            vh.mSubtitleFontMetricsInt.ascent
                                .minus(vh.mTitleFontMetricsInt.descent)
                                .plus(vh.mUnderTitleBaselineMargin)
                        )
                    )
                } else {
                    it.margin(top = 0f)
                }
                it.descTextView.typeface = regularFont
            }
        }
    }

    private fun configureBody(vh: ViewHolder, ctx: Context) {
        val bodyText = vh.body.text
        if (TextUtils.isEmpty(bodyText)) {
            vh.body.visibility = View.GONE
        } else {
            vh.body.visibility = View.VISIBLE

            vh.body.let {
                // Taken from the font's own height, so a rebound view gets the same spacing.
                it.setLineSpacing(
                        vh.mBodyLineSpacing - (it.lineHeight - it.lineSpacingExtra) / it.lineSpacingMultiplier,
                        1.12f
                )

                // Place the body below the subtitle or title baseline
                val topMargin: Int =
                        if (vh.subtitle.visibility == View.VISIBLE) {
                            // Each branch measures from the nearest visible view above: its
                            // descent is subtracted and the body ascent added, both
                            // negative-aware. With neither visible, the body sits flush at the
                            // top.
                            vh.mBodyFontMetricsInt.ascent
                                    .minus(vh.mSubtitleFontMetricsInt.descent)
                                    .plus(vh.mUnderSubtitleBaselineMargin)
                        } else if (vh.title.visibility == View.VISIBLE) {
                            vh.mBodyFontMetricsInt.ascent
                                    .minus(vh.mTitleFontMetricsInt.descent)
                                    .plus(vh.mUnderTitleBaselineMargin)
                        } else {
                            0
                        }
                setTopMargin(vh.body, topMargin)
                it.typeface = normalFont
            }
        }
    }

    private fun configureDescription(vh: ViewHolder) {
        val descText = vh.desc.text
        if (descText.isEmpty()) {
            vh.desc.visibility = View.GONE
        } else {
            vh.desc.visibility = View.VISIBLE

            vh.desc.let {
                // Taken from the font's own height, so a rebound view gets the same spacing.
                it.setLineSpacing(
                        vh.mBodyLineSpacing - (it.lineHeight - it.lineSpacingExtra) / it.lineSpacingMultiplier,
                        1.1f
                )
                // The description and the more button are bound fully transparent, so they stay
                // invisible until something raises their alpha.
                it.alpha = 0f
                (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Margins scale with the text's own line height; a 40 px line gives 10 px
                    // above and 40 px below.
                    topMargin = (it.lineHeight / 4)
                    bottomMargin = (it.lineHeight)
                }
            }
            vh.more.alpha = 0f
        }
    }

    private fun onBindDescription(vh: ViewHolder, item: Any) {
        // Casts the item; anything other than a Person throws a ClassCastException here.
        item as Person

        vh.title.text = item.name

        //subtitle
        val subtitles = mutableListOf<String>()
        // a.k.a
        item.also_known_as
            .firstOrNull()
            ?.let {
                // For Cyrillic UI languages, the first alias Utils.isCyrName accepts is used,
                // which may not be the first alias; if none qualifies, no alias is shown.
                if (cyrillicLanguages.contains(TMDB.lang)) {
                    item.also_known_as.firstOrNull { Utils.isCyrName(it) }?.also {
                        subtitles.add(it.trim())
                    }
                } else {
                    // clearSym only filters: an alias left empty is skipped, otherwise the
                    // original alias is shown. RTL aliases are wrapped so they do not reorder the
                    // neighbouring subtitle parts.
                    val name = Utils.clearSym(it)
                    if (name.isNotEmpty())
                        subtitles.add(
                            if (BidiFormatter.getInstance().isRtl(it))
                                BidiFormatter.getInstance().unicodeWrap(it, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR)
                            else it
                        )
                }
            }
        //gender
        when (item.gender) {
            // Gender codes 1, 2 and 3 map to symbols; any other value adds nothing.
            1 -> subtitles.add("♀")
            2 -> subtitles.add("♂")
            3 -> subtitles.add("♂♀")
        }
        //role
        item.known_for_department?.takeIf { it.isNotBlank() }
            ?.also {
                // The department is matched in lower case. "Directing" gives the director string,
                // while an unknown department such as "Sound" is shown as given.
                val lower = it.lowercase(Locale.getDefault())
                val role = when (lower) {
                    "acting" ->
                        when (item.gender) {
                            // Acting with a gender other than 1 or 2 yields null, so the raw
                            // department text is shown instead.
                            1 -> App.context.getString(R.string.actress)
                            2 -> App.context.getString(R.string.actor)
                            else -> null
                        }
                    "crew" -> App.context.getString(R.string.crew)
                    else ->
                        when (lower) {
                            "editing" -> App.context.getString(R.string.editor)
                            "directing" -> App.context.getString(R.string.director)
                            "writing" -> App.context.getString(R.string.writer)
                            "production" -> App.context.getString(R.string.producer)
                            else -> null
                        }
                }
                subtitles.add(role ?: it)
            }
        //rating
        val popularity = item.popularity
        // Thresholds are strict. A popularity of 7.3 gives four stars, exactly 10 gives five, and
        // above 10 adds an extra leading symbol to the five stars.
        when {
            popularity > 10 -> subtitles.add("\uD83C\uDF96☆☆☆☆☆")
            popularity > 8 -> subtitles.add("☆☆☆☆☆")
            popularity > 6 -> subtitles.add("☆☆☆☆")
            popularity > 4 -> subtitles.add("☆☆☆")
            popularity > 2 -> subtitles.add("☆☆")
            else -> subtitles.add("☆")
        }

        // All parts are joined with single spaces into one subtitle string.
        vh.subtitle.setTexts(subtitles.joinToString(" "))

        //body info
        val infoList = mutableListOf<String>()
        // A blank deathday is ignored and only the birthday is shown; with a deathday both are
        // joined with " - ".
        item.birthday
            ?.let { birthday ->
                val lifeDates = item.deathday
                    ?.takeIf { it.isNotBlank() }
                    ?.let { "$birthday - $it" }
                    ?: birthday
                infoList.add(lifeDates)
            }
        val bodyBuilder = StringBuilder()
        if (infoList.isNotEmpty())
            // Each field is escaped with toHTML before it is wrapped in a font tag, so characters
            // such as < or & in the data cannot be read as markup.
            bodyBuilder.append("<font color=\'#$tagColorString\'>".plus(infoList.joinToString(" <br/>")
                .toHTML()).plus("</font><br/>"))
        item.place_of_birth?.takeIf { it.isNotEmpty() }
            ?.let {
                bodyBuilder.append("<font color=\'#$tagColorString\'>".plus(it.toHTML()).plus("</font><br/>"))
            }
        item.homepage?.takeIf { it.isNotEmpty() }
            ?.let {
                // The homepage uses the grey label colour rather than the tag colour.
                bodyBuilder.append("<font color=\'#$labelColorString\'>".plus(it.toHTML()).plus("</font><br/>"))
            }
        // The body is parsed in legacy mode, where each <br/> becomes a line break.
        vh.body.text = HtmlCompat.fromHtml(bodyBuilder.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        //description
        vh.desc.text = HtmlCompat.fromHtml(item.biography, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Assumes the text view sits in a parent whose layout params support margins; otherwise the
     * cast throws.
     */
    private fun setTopMargin(textView: TextView, topMargin: Int) {
        (textView.layoutParams as ViewGroup.MarginLayoutParams ).topMargin = topMargin
    }

    // Escapes every non-alphanumeric character as a hex HTML entity
    private fun String.toHTML(): String {
        // Letters of any script and digits pass through. Everything else becomes a lowercase hex
        // entity, so "Paris, France" turns its comma into "&#x2c;" and its space into "&#x20;".
        val toText = StringBuilder()
        this.forEach {
            val c = if (it.isLetterOrDigit())
                it
            else
                "&#x" + Integer.toString(it.toInt(), 16) + ";"
            // Works per UTF-16 char, so a character outside the basic plane is written as two
            // entities.
            toText.append(c)
        }
        return toText.toString()
    }
}
