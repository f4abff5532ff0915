package ru.rentaza.num.utils

import android.text.SpannableStringBuilder
import android.text.SpannedString

/**
 * String.format for spans: each %s or %1$s in [format] is replaced by the matching argument with
 * its spans kept (an image span, a coloured word). %% gives a percent sign.
 */
object SpanFormat {
    private val placeholder = Regex("%(?:(\\d+)\\$)?([s%])")

    fun format(format: CharSequence, vararg args: Any?): SpannedString {
        val out = SpannableStringBuilder(format)
        var next = 0
        var shift = 0
        for (match in placeholder.findAll(format)) {
            val replacement: CharSequence = if (match.groupValues[2] == "%") "%" else {
                val index = match.groupValues[1].toIntOrNull()?.minus(1) ?: next++
                (args.getOrNull(index) as? CharSequence) ?: args.getOrNull(index)?.toString() ?: ""
            }
            val start = match.range.first + shift
            out.replace(start, start + match.value.length, replacement)
            shift += replacement.length - match.value.length
        }
        return SpannedString(out)
    }
}
