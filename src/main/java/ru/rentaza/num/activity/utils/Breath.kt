package ru.rentaza.num.activity.utils

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation

/**
 * The default times of -1 repeats forever. Repeat mode 2 is reverse, so alpha pulses between
 * minAlpha and maxAlpha.
 */
fun View.breath(times: Int = -1, duration: Long = 3000, offset: Long = 100, minAlpha: Float = 0.5f, maxAlpha: Float = 1.0f, factor: Float = 3f, repeatMode: Int = 2) {
    val anim = AlphaAnimation(minAlpha, maxAlpha)
    anim.duration = duration
    anim.startOffset = offset
    anim.repeatMode = repeatMode
    anim.repeatCount = times
    anim.interpolator = AccelerateInterpolator(factor)
    this.startAnimation(anim)
}

@JvmName("breathOf")
fun breath(view: View) = view.breath()
