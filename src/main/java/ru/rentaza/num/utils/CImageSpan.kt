/*
 * Centres an image span on the middle of the font's ascent and descent instead of its baseline,
 * and stretches the line's metrics when the image is taller than the text.
 */
package ru.rentaza.num.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/** An image span centred on the text line rather than sitting on its baseline. */
class CImageSpan(drawable: Drawable) : ImageSpan(drawable) {
    /**
     * The returned width is bounds.right. Example: ascent -20 and descent 6 give centre -7, so a
     * 40 px image widens ascent to -27 and descent to 13.
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val rect = drawable.bounds
        if (fm != null) {
            val font = paint.fontMetricsInt
            val centre = (font.descent + font.ascent) / 2
            fm.ascent = minOf(font.ascent, centre - rect.height() / 2)
            fm.descent = maxOf(font.descent, centre + rect.height() / 2)
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return rect.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable
        canvas.save()
        val font = paint.fontMetricsInt
        // This is the same centre as getSize, measured from baseline y, less half the image
        // height.
        val transY = y + (font.descent + font.ascent) / 2 - d.bounds.height() / 2
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
