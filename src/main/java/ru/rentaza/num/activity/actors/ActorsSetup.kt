package ru.rentaza.num.activity.actors

/**
 * Initialization and setup logic for ActorsFragment
 */
class ActorsSetup(private val fragment: ActorsFragment) {

    /**
     * Runs the fragment's setup steps one after another, in this fixed order.
     */
    suspend fun run() {
        fragment.buildDetails()
        fragment.initializeBackground()
        fragment.setupEventListeners()
        fragment.loadBottom()
    }
}
