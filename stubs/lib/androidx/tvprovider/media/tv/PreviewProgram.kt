// Stand-in for androidx.tvprovider (the registries don't serve it): a program of a preview channel.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.database.Cursor
import android.media.tv.TvContract

class PreviewProgram private constructor(values: ContentValues) : BaseProgram(values) {
    class Builder : BaseProgram.Builder<Builder>() {
        fun setChannelId(channelId: Long): Builder = put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
        fun setWeight(weight: Int): Builder = put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight)
        fun build(): PreviewProgram = PreviewProgram(ContentValues(values))
    }

    companion object {
        fun fromCursor(cursor: Cursor): PreviewProgram = PreviewProgram(valuesOf(cursor))
    }
}
