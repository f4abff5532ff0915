/*
 * Builds the header views of a leanback row list, each showing an optional icon and a title.
 * onCreateViewHolder inflates the layout and may enlarge the icon and title; onBindViewHolder
 * fills them from the row's IconHeaderItem; onSelectLevelChanged recolours them whenever the
 * select level moves. Preferences, colours, the font and the pointer icon are each read lazily
 * once per presenter. An existing instance therefore keeps the values it first read, even if the
 * preference changes later.
 */
package ru.rentaza.num.activity.collections.presenters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.PointerIcon
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter
import androidx.preference.PreferenceManager

import ru.rentaza.num.R
import ru.rentaza.num.activity.collections.IconHeaderItem
import ru.rentaza.num.activity.utils.dpToPx
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil

class IconRowHeaderPresenter(context: Context) : RowHeaderPresenter() {
    /**
     * Views are inflated from this density-adjusted context rather than the parent's, so dimension
     * resources follow setDensity.
     */
    private val numContext: Context by lazy { context.setDensity() }
    private val inlineCollection: Boolean by lazy { Prefs.inlineCollection() }
    /**
     * Null when the stored string is missing or not a number, e.g. "abc". A null here selects the
     * enlarged layout below; the default "0" parses to 0.
     */
    private val cCat: Int? by lazy {
        PreferenceManager.getDefaultSharedPreferences(context).getString("collections_cat", "0")?.toIntOrNull()
    }
    private val menuColor: Int by lazy {
        ContextCompat.getColor(context, R.color.white_70)
    }
    private val activeColor: Int by lazy {
        ThemeUtil.getColorFromAttr(context, R.attr.colorPrimary)
    }
    private val accentColor: Int by lazy {
        ThemeUtil.getColorFromAttr(context, R.attr.colorAccent)
    }
    private val aeRegularFont: Typeface? by lazy {
        ResourcesCompat.getFont(context, R.font.ae_regular)
    }
    private val pointerIcon: PointerIcon? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND)
        else
            null
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        @SuppressLint("InflateParams") val view = LayoutInflater.from(numContext)
            .inflate(R.layout.item_icon_header, parent, false)
        val iconView: ImageView? = view.findViewById(R.id.iconView)
        val titleView: TextView? = view.findViewById(R.id.titleView)
        val guideline: Guideline? = view.findViewById(R.id.guideline)
        titleView?.typeface = aeRegularFont
        // The enlarged layout is used whenever inline collections are off, or the category
        // preference could not be parsed.
        if (!inlineCollection || cCat == null) {
            iconView?.apply {
                // The parent's own params are kept (a ConstraintLayout needs its constraints).
                layoutParams = layoutParams.apply {
                    // Example: a 40px icon becomes (40 * 1.3).toInt() = 52px, truncated rather
                    // than rounded. MATCH_PARENT (-1) and WRAP_CONTENT (-2) give -1.3 and -2.6,
                    // which truncate back to -1 and -2 and keep their meaning.
                    width = (width * 1.3).toInt()
                    height = (height * 1.3).toInt()
                }
            }
            // The 15dp offset is converted with the density-adjusted context, matching the
            // inflated sizes.
            guideline?.setGuidelineBegin(15.dpToPx(numContext))
            titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F)
        }
        return ViewHolder(view).apply {
            // Starting at level 0 runs onSelectLevelChanged once, so alpha and colours are set
            // before any selection happens.
            setSelectLevel(this, 0f)
        }
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        viewHolder.view.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                viewHolder.view.pointerIcon = pointerIcon
        }
        // Items must be Rows with IconHeaderItem headers, or null; any other type makes a cast
        // throw. A null item or header skips binding and leaves the views as they were.
        val headerItem = (item as Row?)?.headerItem as IconHeaderItem?
        headerItem?.let {
            // -1 means no icon, so a recycled view drops the drawable from its last bind.
            if (it.iconResId != IconHeaderItem.NO_ICON) {
                viewHolder.view.findViewById<ImageView>(R.id.iconView)?.apply {
                    setImageDrawable(
                        AppCompatResources.getDrawable(
                            context,
                            it.iconResId
                        )
                    )
                }
            } else {
                viewHolder.view.findViewById<ImageView>(R.id.iconView)?.setImageDrawable(null)
            }
            viewHolder.view.findViewById<TextView>(R.id.titleView)?.apply {
                text = it.name
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        // Only the title is reset; the icon drawable stays until the next bind.
        viewHolder.view.findViewById<TextView>(R.id.titleView)?.apply {
            text = ""
        }
    }

    override fun onSelectLevelChanged(viewHolder: ViewHolder) {
        val iconView: ImageView? = viewHolder.view.findViewById(R.id.iconView)
        val titleView: TextView? = viewHolder.view.findViewById(R.id.titleView)
        // Only the full level 1.0 counts as selected; partial levels during an animation, e.g.
        // 0.5, are styled as unselected.
        val selected = viewHolder.selectLevel == 1.0f
        iconView?.apply {
            // Unselected icons are dimmed to 0.75 in inline mode and hidden entirely otherwise.
            alpha = if (!selected) {
                if (inlineCollection) 0.75f else 0f
            } else 1f
            // Outside inline mode no colour filter is set here, so the drawable keeps its own
            // colours.
            if (inlineCollection)
                colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        if (selected) accentColor else menuColor,
                        BlendModeCompat.SRC_IN
                    )
        }
        titleView?.setTextColor(if (selected) activeColor else menuColor)
    }
}
