/*
 * Replaces a text span with an ellipsis drawn inside a stroked rounded box. getSize measures the
 * glyph's ink bounds, widens the line's font metrics so the box fits, and returns the box width.
 * draw repeats the same measurement and centres both the box and the glyph on the font's vertical
 * midpoint. inkBounds and rectF are reused between calls, so each method overwrites them before
 * use.
 */
package ru.rentaza.num.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.max
import kotlin.math.min

/**
 * Draws "…" inside a hand-rolled rounded rectangle, scaled to the surrounding
 * text height.
 */
class BoxedEllipsisSpan(
    private val boxColor: Int,
    private val padding: Float = 8f,
    private val cornerRadius: Float = 6f,
    private val strokeWidth: Float = 1.5f,
    /** Box height as a fraction of the paint's text size. */
    private val boxHeightFactor: Float = 0.9f
) : ReplacementSpan() {

    private val ellipsis = "…"
    private val rectF = RectF()
    private val inkBounds = Rect()

    private fun boxHeight(paint: Paint) = paint.textSize * boxHeightFactor

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        paint.getTextBounds(ellipsis, 0, ellipsis.length, inkBounds)
        val boxH = boxHeight(paint)
        fm?.let {
            val pFm = paint.fontMetricsInt
            val centerY = (pFm.ascent + pFm.descent) / 2f
            val half = boxH / 2f
            // Ascent is negative, so min only ever grows the line upward and max only grows it
            // downward. With ascent -40, descent 10 and box height 36, the centre is -15 and the
            // box top is -33, so the ascent stays -40.
            it.ascent = min(pFm.ascent.toFloat(), centerY - half).toInt()
            it.descent = max(pFm.descent.toFloat(), centerY + half).toInt()
            it.top = it.ascent
            it.bottom = it.descent
        }
        // The width is the ink width plus padding on each side plus one full stroke width (half a
        // stroke at each edge).
        return (inkBounds.width() + 2f * padding + strokeWidth).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        paint.getTextBounds(ellipsis, 0, ellipsis.length, inkBounds)
        val inkW = inkBounds.width().toFloat()
        val boxH = boxHeight(paint)
        val boxW = padding * 2f + inkW + strokeWidth
        val metrics = paint.fontMetrics
        val centerY = y + (metrics.ascent + metrics.descent) / 2f
        val half = boxH / 2f
        val strokeHalf = strokeWidth / 2f

        // The rectangle is inset by half a stroke because the stroke straddles the path; this
        // keeps it inside boxW and boxH.
        rectF.set(
            x + strokeHalf,
            centerY - half + strokeHalf,
            x + boxW - strokeHalf,
            centerY + half - strokeHalf
        )

        // The paint is copied so that switching to stroke style and boxColor does not alter the
        // paint that drawText uses below.
        val strokePaint = Paint(paint).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@BoxedEllipsisSpan.strokeWidth
            color = boxColor
            isAntiAlias = true
        }
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, strokePaint)

        // Subtracting inkBounds.left centres the visible ink horizontally rather than the glyph
        // origin.
        val textX = x + (boxW - inkW) / 2f - inkBounds.left
        // inkBounds is measured relative to the baseline, so this offset places the ink's midpoint
        // on centerY.
        val textY = centerY - (inkBounds.top + inkBounds.bottom) / 2f
        canvas.drawText(ellipsis, textX, textY, paint)
    }
}
