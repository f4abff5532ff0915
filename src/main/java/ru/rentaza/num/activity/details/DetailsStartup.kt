/*
 * Runs the fragment's detail setup in a fixed order: details, background, listeners, bottom
 * section, then the provider built from the intent.
 */
package ru.rentaza.num.activity.details

import android.content.Intent

internal class DetailsStartup(
    private val fragment: DetailsFragment,
    private val intent: Intent,
) {

    suspend fun run() {
        fragment.buildDetails()
        fragment.initializeBackground()
        fragment.setupEventListeners()
        fragment.loadBottom()
        fragment.initializeProvider(intent)
    }
}
