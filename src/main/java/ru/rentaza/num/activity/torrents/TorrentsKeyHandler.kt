/*
 * Maps remote-control and gamepad key events to sort modes 0 to 3, and sorts keys into three
 * groups: sort, colored TV and confirm. handleKey checks the sort-cycling keys first, then the
 * four colored keys, each of which picks one fixed mode. A null event matches no key, so every
 * check returns false and handleKey returns null.
 */
package ru.rentaza.num.activity.torrents

import android.view.KeyEvent

object TorrentsKeyHandler {

    fun handleKey(event: KeyEvent?, currentMode: Int): Int? {
        if (isSortButton(event)) {
            // Cycles through four modes and wraps around, so mode 3 becomes 0.
            return (currentMode + 1) % 4
        }

        // Handle TV remote specific keys for sort modes
        if (event?.keyCode == KeyEvent.KEYCODE_PROG_BLUE) return 0
        if (event?.keyCode == KeyEvent.KEYCODE_PROG_YELLOW) return 1
        if (event?.keyCode == KeyEvent.KEYCODE_PROG_GREEN) return 2
        if (event?.keyCode == KeyEvent.KEYCODE_PROG_RED) return 3

        // Null tells the caller that this key selected no mode.
        return null // Not handled
    }

    fun isSortButton(event: KeyEvent?): Boolean {
        val keyCode = event?.keyCode
        return keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_INFO
                || keyCode == KeyEvent.KEYCODE_BUTTON_X
    }

    fun isTvButton(event: KeyEvent?): Boolean {
        val keyCode = event?.keyCode
        return keyCode == KeyEvent.KEYCODE_PROG_RED
                || keyCode == KeyEvent.KEYCODE_PROG_GREEN
                || keyCode == KeyEvent.KEYCODE_PROG_YELLOW
                || keyCode == KeyEvent.KEYCODE_PROG_BLUE
    }

    fun isConfirmButton(event: KeyEvent?): Boolean {
        val keyCode = event?.keyCode
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_DEL
    }
}
