/*
 * Renders a string as a QR code bitmap with ZXing and shows it in a dialog above the same string
 * as text. show builds the image, the text and a vertical layout, then creates the AlertDialog and
 * passes it to showFullScreenDialog. Only after that does it set the window width. If encoding
 * fails, no dialog appears.
 */
package ru.rentaza.num.activity.dialogs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

import ru.rentaza.num.activity.utils.showFullScreenDialog

class QRDialog(private val context: Context) {

    fun show(url: String) {
        // A null bitmap means ZXing could not encode the text, so the dialog is skipped entirely.
        val qrBitmap = generateQrCode(url) ?: return
        val imageView = ImageView(context).apply {
            setPadding(40, 40, 40, 20)
            setImageBitmap(qrBitmap)
        }
        val urlTextView = TextView(context).apply {
            text = url
            setPadding(40, 0, 40, 40)
            gravity = Gravity.CENTER
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(imageView)
            addView(urlTextView)
        }

        val builder = AlertDialog.Builder(context).apply {
            setView(layout)
        }
        val dialog = builder.create()
        showFullScreenDialog(dialog)
        configureWindowSize(dialog)
    }

    private fun configureWindowSize(dialog: AlertDialog) {
        // Width follows orientation: a 1080x1920 portrait screen gives 972 px (90%) and a
        // 1920x1080 landscape one gives 1440 px (75%). If the dialog has no window, nothing
        // changes.
        dialog.window?.attributes = dialog.window?.attributes?.apply {
            val displayMetrics = dialog.context.resources.displayMetrics
            width = if (displayMetrics.widthPixels <= displayMetrics.heightPixels) {
                (displayMetrics.widthPixels * 0.9).toInt()
            } else {
                (displayMetrics.widthPixels * 0.75).toInt()
            }
        }
    }

    fun generateQrCode(text: String, size: Int = 500): Bitmap? {
        return try {
            val bitMatrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // Pixels are row-major, so cell (x=3, y=2) of a 500-wide matrix lands at index 1003.
            // Set cells become black and the rest white.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    pixels[y * width + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: WriterException) {
            e.printStackTrace()
            null
        }
    }
}
