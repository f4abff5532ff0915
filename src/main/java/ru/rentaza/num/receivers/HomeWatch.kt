/*
 * Keeps the app's favorites in step with the TV provider's broadcasts about preview and Watch Next
 * programs, and reschedules updates when the launcher asks for programs. Each broadcast's program
 * id is mapped back to an Entity through WatchNext or ChannelManager. Favorite is then checked
 * before adding or removing, so state changes only when needed. Watch Next actions are handled
 * only while Prefs.useWatchNext() is false, whereas a hidden preview program is always handled.
 * Lookup and favorite errors are swallowed, so a bad broadcast does not crash the receiver.
 */
package ru.rentaza.num.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract

import ru.rentaza.num.channels.ChannelManager
import ru.rentaza.num.channels.WatchNext
import ru.rentaza.num.content.releases.Favorite
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

/**
 * Log tag of this receiver.
 */
private const val TAG = "HomeWatch"

class HomeWatch : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are dropped before any provider work.
        val action = intent.action ?: return

        // On devices without the TV content provider nothing is done, not even program
        // initialization.
        if (Utils.isTvContentProviderAvailable()) {
            // A value of -1 marks a missing extra, and each branch reads only the id that belongs
            // to its action.
            val previewProgramId = intent.getLongExtra(TvContract.EXTRA_PREVIEW_PROGRAM_ID, -1)
            val watchNextProgramId = intent.getLongExtra(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID, -1)
            var ent: Entity? = null
            when (action) {
                TvContract.ACTION_PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT -> {
                    if (!Prefs.useWatchNext()) {
                        try {
                            ent = WatchNext.getEntityFromWatchNextProgramId(watchNextProgramId)
                            if (ent != null && !Favorite().isInFavorite(ent)) {
                                Favorite.addEntity(ent)
                                return
                            }
                        } catch (ex: Exception) {
                            // errors are ignored
                        }
                    }
                }
                TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED -> {
                    if (!Prefs.useWatchNext()) {
                        try {
                            ent = WatchNext.getEntityFromWatchNextProgramId(watchNextProgramId)
                            if (ent != null && Favorite().isInFavorite(ent)) {
                                Favorite.remEntity(ent)
                                return
                            }
                        } catch (ex: Exception) {
                            // errors are ignored
                        }
                    }
                }
                // Unlike the Watch Next branches, this branch does not depend on
                // Prefs.useWatchNext().
                TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED -> {
                    try {
                        ent = ChannelManager.getEntityFromPreviewProgramId(previewProgramId)
                        if (ent != null && Favorite().isInFavorite(ent)) {
                            Favorite.remEntity(ent)
                            return
                        }
                    } catch (ex: Exception) {
                        // errors are ignored
                    }
                }
                TvContract.ACTION_INITIALIZE_PROGRAMS -> {
                    // No entity lookup happens here, and only an update is scheduled.
                    Scheduler.scheduleUpdate(true)
                    return
                }
            }
        }
    }
}
