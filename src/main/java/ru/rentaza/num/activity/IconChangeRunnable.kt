/*
 * Reveals the card, sets the icon and fades it in.
 */
package ru.rentaza.num.activity

import android.support.v7.widget.CardView
import android.view.View
import android.widget.ImageView

class IconChangeRunnable(private val cardView: CardView,private  val im: ImageView,private val tImg: Int):Runnable{
    override fun run() {
        cardView.visibility = View.VISIBLE
        im.setImageResource(tImg)
        // Starts from the current alpha, so a fade shows only if alpha was lowered first.
        im.animate().alpha(1f).setDuration(200).start()
    }
}
