/*
 * Formats byte counts as sizes in powers of 1024, taking unit text from string resources. It also
 * swaps size-unit letters between Latin and Cyrillic according to App.lang.
 */
package ru.rentaza.num.utils

import android.content.Context
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import ru.rentaza.num.R
import ru.rentaza.num.app.App

object ByteFmt {

    fun Context.byteFmt(bytes: Double): String {
        // Values below 1024, including zero and negatives, print as whole bytes and never reach
        // ln.
        if (bytes < 1024)
            return "${String.format(Locale.ROOT, "%.0f", bytes)} ${getString(R.string.fmt_b)}"
        // exp is the power of 1024. For example, 1536 gives exp 1, so the result is "1.50", then
        // the first character of fmt_p, then the byte unit. fmt_p therefore needs one prefix
        // character per power.
        val exp = (ln(bytes) / ln(1024.0)).toInt()
        val pre = getString(R.string.fmt_p)[exp - 1].toString()
        return "${String.format(Locale.ROOT, "%.2f %s", bytes / 1024.0.pow(exp.toDouble()), pre)}${getString(R.string.fmt_b)}"
    }

    fun Context.byteFmt(bytes: Float): String = byteFmt(bytes.toDouble())
    fun Context.byteFmt(bytes: Long): String = byteFmt(bytes.toDouble())
    fun Context.byteFmt(bytes: Int): String = byteFmt(bytes.toDouble())

    @JvmName("byteFmtOf")
    fun byteFmt(context: Context, bytes: Long): String = context.byteFmt(bytes)
    @JvmName("localeSizeOf")
    fun localeSize(size: String?): String? = size.localeSize()

    /**
     * The text is uppercased before the unit pairs are replaced, so lowercase input also matches.
     * A null input returns null.
     */
    fun String?.localeSize(): String? {
        return if (App.lang == "ru" || App.lang == "uk")
            this?.uppercase(Locale.ROOT)?.replace("KB", "КБ")?.replace("MB", "МБ")
                ?.replace("GB", "ГБ")?.replace("TB", "ТБ")?.replace("PB", "ПБ")
        else
            this?.uppercase(Locale.ROOT)?.replace("КБ", "KB")?.replace("МБ", "MB")
                ?.replace("ГБ", "GB")?.replace("ТБ", "TB")?.replace("ПБ", "PB")
    }
}
