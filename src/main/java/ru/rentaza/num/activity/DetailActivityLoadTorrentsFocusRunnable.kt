/*
 * Requests input focus for the given RecyclerView when run.
 */
package ru.rentaza.num.activity

import android.support.v7.widget.RecyclerView

class DetailActivityLoadTorrentsFocusRunnable(
    private val recyclerView: RecyclerView
) : Runnable {
    override fun run() {
        recyclerView.requestFocus()
    }
}
