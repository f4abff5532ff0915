/*
 * Keeps the app's entries in the system Watch Next table through the content resolver. add inserts
 * a watchlist program whose intent carries the title as JSON, and rem deletes it. Both go through
 * programIds, which scans every row the query returns and matches internalProviderId against the
 * title's id. Reading a program back goes through its stored intent and ChannelManager.
 */
package ru.rentaza.num.channels

import android.net.Uri
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import com.google.gson.Gson
import ru.rentaza.num.app.App
import ru.rentaza.num.content.releases.ReleaseProvider
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.lite
import ru.rentaza.num.tmdb.model.entity.toTmdbID
import ru.rentaza.num.utils.Utils

/**
 * The launcher's Watch Next row: a favourite is added there when use_watchnext is on, and its program
 * opens the title's details. A program is found by the title's id, kept as its internal provider id.
 */
object WatchNext {
    fun add(ent: Entity) {
        // With no id there is nothing to match later, and an existing match keeps a second copy
        // out.
        if (ent.id == null || isWatchNext(ent)) return
        // The extra EntityJS holds the title's lite form as JSON.
        val intent = Utils.buildPendingIntent(ent.toTmdbID(), ReleaseProvider.FAVORITE)
            .putExtra("EntityJS", Gson().toJson(ent.lite()))
        // Any media_type but "tv" is filed as a movie; with no poster_path the poster is left
        // null.
        val program = WatchNextProgram.Builder()
            .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST)
            .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
            .setType(
                if (ent.media_type == "tv") TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES
                else TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
            )
            .setTitle(ent.title)
            .setDescription(ent.overview)
            .setPosterArtUri(ent.poster_path?.let(Uri::parse))
            .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3)
            .setInternalProviderId(ent.id.toString())
            .setIntent(intent)
            .build()
        App.context.contentResolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.toContentValues())
    }

    fun rem(ent: Entity) {
        // Deletes every matching row, so duplicates go too.
        programIds(ent).forEach {
            App.context.contentResolver.delete(TvContractCompat.buildWatchNextProgramUri(it), null, null)
        }
    }

    fun isWatchNext(ent: Entity): Boolean = programIds(ent).isNotEmpty()

    fun getEntityFromWatchNextProgramId(id: Long): Entity? {
        App.context.contentResolver.query(TvContractCompat.buildWatchNextProgramUri(id), null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // A program without an intent gives null.
                val intent = WatchNextProgram.fromCursor(cursor).intent ?: return null
                return ChannelManager.getEntityFromIntent(intent)
            }
        }
        return null
    }

    private fun programIds(ent: Entity): List<Long> {
        val ids = mutableListOf<Long>()
        App.context.contentResolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, null, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val program = WatchNextProgram.fromCursor(cursor)
                // Ids compare as strings: a title with id 550 matches the program whose
                // internalProviderId is "550".
                if (program.internalProviderId == ent.id.toString()) ids += program.id
            }
        }
        return ids
    }
}
