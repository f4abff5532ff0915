package ru.rentaza.num.activity.utils

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * By default it repeats forever, and the reverse repeat mode makes alpha pulse between minAlpha and
 * maxAlpha.
 */
fun View.breath(times: Int = Animation.INFINITE, duration: Long = 3000, offset: Long = 100, minAlpha: Float = 0.5f, maxAlpha: Float = 1.0f, factor: Float = 3f, repeatMode: Int = Animation.REVERSE) {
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
