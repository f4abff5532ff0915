/*
 * Shows a description line followed by up to three outlined labels for seasons, rating and
 * certification, all inflated from one layout. The init block finds the four TextViews, gives the
 * three labels a rounded outlined background, and builds the green and red accent backgrounds in
 * advance. setTexts then fills the views by their position in textViews. The description is always
 * set, and each label is shown only when its text is non-empty and, for the rating, parses as a
 * number.
 */
package ru.rentaza.num.activity.views

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import ru.rentaza.num.R
import ru.rentaza.num.utils.Utils

class LabelsTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val descTextView: TextView
    val seasonsView: TextView?
    val ratingView: TextView?
    val certificationView: TextView?
    val text: CharSequence? get() = textViews[0].text

    /**
     * Index 0 is the description and indexes 1 to 3 are the labels. setTexts reaches the views by
     * these positions, so the layout must supply all four views, because listOfNotNull would
     * otherwise shorten the list and shift the indexes.
     */
    private val textViews: List<TextView>

    private val strokeColor = 0xFFBBBBBB.toInt()   // #FFBBBBBB

    private val greenAccent = ContextCompat.getColor(context, R.color.neon)
    /**
     * Set as is on the rating label when the parsed rating is above 7.
     */
    private val greenAccentDrawable: MaterialShapeDrawable
    private val redAccent = ContextCompat.getColor(context, R.color.redwhite)
    /**
     * Set as is on the certification label when the age is 18 or more.
     */
    private val redAccentDrawable: MaterialShapeDrawable

    init {
        inflate(context, R.layout.custom_labels_text_view, this)

        descTextView = findViewById(R.id.textView1)
        seasonsView = findViewById(R.id.textView2)
        ratingView = findViewById(R.id.textView3)
        certificationView = findViewById(R.id.textView4)

        textViews = listOfNotNull(
            descTextView,
            seasonsView,
            ratingView,
            certificationView
        )

        // One shape with all corners rounded, its radius taken from Utils.dp2px(context, 4f), is
        // shared by the card drawable and both accent drawables.
        val shape =
            ShapeAppearanceModel().toBuilder().setAllCorners(CornerFamily.ROUNDED, Utils.dp2px(context, 4f).toFloat())
                .build()
        val cardDrawable = MaterialShapeDrawable(shape)
        cardDrawable.fillColor = ContextCompat.getColorStateList(context, R.color.white_10)
        // gives background a border
        cardDrawable.setStroke(2.5f, strokeColor)

        // Skips the description. Every label gets its own copy of cardDrawable, as a drawable keeps
        // the bounds and the view of the one it is drawn for.
        textViews.drop(1).forEach {
            it.setTypeface(ResourcesCompat.getFont(context, R.font.ae_regular))
            it.background = cardDrawable.constantState!!.newDrawable()
        }

        greenAccentDrawable = MaterialShapeDrawable(shape)
        greenAccentDrawable.fillColor = ContextCompat.getColorStateList(context, R.color.white_10)
        greenAccentDrawable.setStroke(2.0f, ContextCompat.getColor(context, R.color.kelly))
        greenAccentDrawable.paintStyle =
            Paint.Style.FILL_AND_STROKE // Set the style to fill and stroke

        redAccentDrawable = MaterialShapeDrawable(shape)
        redAccentDrawable.fillColor = ContextCompat.getColorStateList(context, R.color.white_10)
        redAccentDrawable.setStroke(2.0f, ContextCompat.getColor(context, R.color.red))
        redAccentDrawable.paintStyle =
            Paint.Style.FILL_AND_STROKE // Set the style to fill and stroke

    }

    /**
     * Takes four texts and matches them to textViews by position. An empty label text, which is
     * the default, hides that label with GONE so it takes no space in the row.
     */
    fun setTexts(
        preText: CharSequence?,
        seasons: CharSequence = "",
        rating: CharSequence = "",
        certification: CharSequence = ""
    ) {
        val texts = listOf(
            preText,
            seasons,
            rating,
            certification
        )

        texts.forEachIndexed { index, text ->
            val textView = textViews[index]
            when {
                index == 0 -> {
                    textView.text = text
                }

                // A null or empty seasons text falls through to the next branch, which hides the
                // label.
                index == 1 && text != null && text.isNotEmpty() -> {
                    textView.text = text
                    textView.visibility = View.VISIBLE
                }

                index == 1 -> {
                    textView.visibility = View.GONE
                }

                index == 2 && text != null && text.isNotEmpty() -> {
                    // Accepts a decimal comma, so "8,5" becomes 8.5 and is shown as "8.5". A whole
                    // "7" is shown as "7.0", because the Float is printed without formatting.
                    val ratingValue = text.toString().replace(',', '.').toFloatOrNull()
                    if(ratingValue != null){
                        // ratings are capped at 10
                        val belowCap = ratingValue < 10
                        // For 12, belowCap is false and the label reads "10", while 9.9 stays
                        // "9.9".
                        textView.text = if (belowCap) "$ratingValue" else "10"
                        textView.visibility = View.VISIBLE

                        // The check uses the parsed value, so 7.0 keeps the default look, while
                        // 7.1 and any capped value get the green accent.
                        if (ratingValue > 7) {
                            textView.setTextColor(greenAccent)
                            textView.background = greenAccentDrawable
                        }
                    }else{
                        // Text that is not a number, such as "N/A", hides the label.
                        textView.visibility = View.GONE
                    }

                }

                index == 2 -> {
                    textView.visibility = View.GONE
                }

                index == 3 && text != null && text.isNotEmpty() -> {
                    textView.text = text
                    textView.visibility = View.VISIBLE

                    // adult (18+) certifications get the red accent
                    val adultAge = text.toString().replace("+", "").toIntOrNull()?.takeIf { it >= 18 }

                    // "18+" loses its plus and parses to 18, so it turns red. "16+" gives 16,
                    // which takeIf drops, and text like "R" fails to parse, so both keep the
                    // default look.
                    if (adultAge != null) {
                        textView.setTextColor(redAccent)
                        textView.background = redAccentDrawable
                    }
                }


                index == 3 -> {
                    textView.visibility = View.GONE
                }
            }

        }
    }
}
