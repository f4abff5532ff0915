/*
 * Turns touch drags into D-pad key presses so that a focus-driven UI can be used on a touch
 * screen. onTouchEvent runs a state machine over the fields below. DOWN starts tracking. The first
 * MOVE past slop fixes the axis and cancels the touch for views. Later moves send one key per step
 * of travel. UP ends the gesture, and a short flick with no steps becomes one key. Each key goes
 * through moveOnce, which moves focus itself when no one handles the key. A true result means the
 * event belongs to a swipe.
 */
package ru.rentaza.num.activity.utils

import android.app.Activity
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.ranges.coerceAtLeast

class SwipeNavigator(private val activity: Activity) {

    // Сенсорный экран есть? Если нет — ничего не обрабатываем.
    private val hasTouchScreen = activity.packageManager
        .hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)

    /**
     * Twice the system touch slop; a drag must exceed this on one axis before it counts as a
     * swipe.
     */
    private val slop: Int = (ViewConfiguration.get(activity).scaledTouchSlop shl 1)

    // Шаг свайпа считается лениво — только при первом реальном жесте.
    private val stepX by lazy { (getScreenWidth(activity) / 6).coerceAtLeast(slop shl 1) }
    /**
     * Steps are a fifth of the screen height, or a sixth of the width for stepX, but never below
     * twice slop. For example, a width of 1920 gives 320 px per horizontal key.
     */
    private val stepY by lazy { (getScreenHeight(activity) / 5).coerceAtLeast(slop shl 1) }

    /**
     * tracking means a single-finger DOWN is being watched; swiping means the slop was passed and
     * the axis is fixed.
     */
    private var tracking = false
    private var swiping = false
    private var horizontal = false
    private var lastX = 0f
    private var lastY = 0f
    private var startX = 0f
    private var startY = 0f
    private var startTime = 0L
    /**
     * Keys already sent in this gesture, capped at MAX_STEPS; a flick checks it on UP.
     */
    private var steps = 0

    fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!hasTouchScreen) return false // пульт — выходим мгновенно
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                tracking = true
                lastY = ev.y; lastX = ev.x
                startX = ev.x; startY = ev.y
                startTime = ev.eventTime
                false
            }
            // A second finger before the swipe starts stops tracking, and MOVE then ignores
            // everything until the next DOWN.
            MotionEvent.ACTION_POINTER_DOWN -> {
                // второй палец — отменяем, если ещё не пошли в swipe
                if (!swiping) tracking = false
                false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                if (!swiping) {
                    // пока смещение меньше slop — жест не начат; иначе определяем ось
                    val dx = ev.x - startX;
                    val dy = ev.y - startY
                    // The axis is the larger of the two offsets, and a tie counts as vertical.
                    // lastX and lastY restart from here, so the slop distance never produces
                    // steps.
                    if (Math.abs(dx) < slop && Math.abs(dy) < slop) return false
                    swiping = true
                    horizontal = Math.abs(dx) > Math.abs(dy)
                    lastX = ev.x; lastY = ev.y
                    // отменяем касание у вьюшек, чтобы они не реагировали на свайп
                    cancelTouch(ev)
                }
                move(ev)
                true
            }
            MotionEvent.ACTION_UP -> {
                val was = swiping
                // A flick is a swipe that sent no step and lasted under FLICK_TIME milliseconds;
                // it sends exactly one key in the direction of the total offset.
                if (was && steps == 0 && ev.eventTime - startTime < FLICK_TIME)
                    moveOnce(direction(ev.x - startX, ev.y - startY))
                reset()
                was
            }
            MotionEvent.ACTION_CANCEL -> {
                val was = swiping;
                reset();
                was
            }

            else -> false
        }
    }

    private fun reset() {
        tracking = false
        swiping = false
        steps = 0
    }

    // Потянул на сколько-то по нужной оси — столько кликов и дали.
    private fun move(ev: MotionEvent) {
        // lastX moves by exactly stepX and is not set to ev.x, so any leftover carries into the
        // next MOVE. With stepX 320, lastX 1000 and ev.x 300, two keys are sent and lastX ends at
        // 360.
        if (horizontal) while (Math.abs(ev.x - lastX) >= stepX && steps < MAX_STEPS) {
            val toLeft = ev.x < lastX
            lastX += if (toLeft) -stepX else stepX
            steps++
            moveOnce(if (toLeft) View.FOCUS_RIGHT else View.FOCUS_LEFT)
        } else while (Math.abs(ev.y - lastY) >= stepY && steps < MAX_STEPS) {
            val up = ev.y < lastY
            lastY += if (up) -stepY else stepY
            steps++
            moveOnce(if (up) View.FOCUS_DOWN else View.FOCUS_UP)
        }
    }

    private fun direction(dx: Float, dy: Float): Int =
        if (horizontal) (if (dx < 0) View.FOCUS_RIGHT else View.FOCUS_LEFT)
        else (if (dy < 0) View.FOCUS_DOWN else View.FOCUS_UP)

    // Шлём нажатие D-pad; если его никто не обработал — двигаем фокус сами.
    private fun moveOnce(dir: Int) {
        // direction and move only produce the four arrow directions; any other value falls back to
        // DOWN.
        val key = when (dir) {
            View.FOCUS_UP -> KeyEvent.KEYCODE_DPAD_UP
            View.FOCUS_DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
            View.FOCUS_LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
            View.FOCUS_RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
            else -> KeyEvent.KEYCODE_DPAD_DOWN
        }
        val down = SystemClock.uptimeMillis()
        // Only when no one consumes the key-down does focus move by hand. The key-up is still sent
        // afterwards so that down and up stay paired.
        if (!activity.dispatchKeyEvent(
                KeyEvent(
                    down, down, KeyEvent.ACTION_DOWN, key, 0
                )
            )
        ) moveFocus(dir)
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_UP, key, 0))
    }

    private fun moveFocus(dir: Int) {
        val decor = activity.window.decorView
        val cur = decor.findFocus()
        // With nothing focused, the decor view asks for focus in that direction. A search that
        // returns null or the current view changes nothing.
        if (cur == null) {
            decor.requestFocus(dir)
            return
        }
        val next = cur.focusSearch(dir)
        next?.takeIf { it !== cur }?.requestFocus(dir)
    }

    // Собираем CANCEL и скармливаем окну напрямую — компоненты больше не в курсе свайпа.
    private fun cancelTouch(ev: MotionEvent) {
        // A copy is cancelled so that the caller's event stays unchanged. It goes straight to the
        // window's views, and any exception is ignored. The copy is always recycled.
        val cancel = MotionEvent.obtain(ev)
        cancel.action = MotionEvent.ACTION_CANCEL
        try {
            activity.window.superDispatchTouchEvent(cancel)
        } catch (_: Exception) {
        } finally {
            cancel.recycle()
        }
    }


    companion object {
        /**
         * Per-gesture cap on keys, and the flick time limit in milliseconds compared against event
         * times.
         */
        private const val MAX_STEPS = 12
        private const val FLICK_TIME = 300L
    }
}
