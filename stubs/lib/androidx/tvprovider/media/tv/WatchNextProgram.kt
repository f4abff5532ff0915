// Stand-in for androidx.tvprovider (the registries don't serve it): a program of the Watch Next row.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.database.Cursor
import android.media.tv.TvContract

class WatchNextProgram private constructor(values: ContentValues) : BaseProgram(values) {
    class Builder : BaseProgram.Builder<Builder>() {
        fun setWatchNextType(type: Int): Builder = put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type)
        fun setLastEngagementTimeUtcMillis(time: Long): Builder =
            put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, time)
        fun build(): WatchNextProgram = WatchNextProgram(ContentValues(values))
    }

    companion object {
        fun fromCursor(cursor: Cursor): WatchNextProgram = WatchNextProgram(valuesOf(cursor))
    }
}
