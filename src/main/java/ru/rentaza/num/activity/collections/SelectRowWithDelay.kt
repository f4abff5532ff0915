/*
 * Jumps to a row unanimated, hides headers, then suspends 500 ms.
 */
package ru.rentaza.num.activity.collections

import kotlinx.coroutines.delay

suspend fun CollectionsFragment.selectRowWithDelay(selectedPosition: Int) {
    setSelectedPosition(selectedPosition, false)
    startHeadersTransition(false)
    delay(500)
}
