// Stand-in for androidx.tvprovider (the registries don't serve it): a channel row of the TV provider.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.media.tv.TvContract
import android.net.Uri

class Channel private constructor(private val values: ContentValues) {
    val id: Long get() = values.getAsLong("_id") ?: -1L
    val displayName: String? get() = values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME)
    val internalProviderDataByteArray: ByteArray? get() = values.getAsByteArray(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA)

    fun toContentValues(): ContentValues = ContentValues(values).apply { remove("_id") }

    class Builder {
        private val values = ContentValues()

        fun setType(type: String): Builder = apply { values.put(TvContract.Channels.COLUMN_TYPE, type) }
        fun setDisplayName(name: String?): Builder = apply { values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name) }
        fun setDescription(description: String?): Builder = apply { values.put(TvContract.Channels.COLUMN_DESCRIPTION, description) }
        fun setAppLinkIntentUri(uri: Uri?): Builder = apply { values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri?.toString()) }
        fun setInternalProviderData(data: String): Builder =
            apply { values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, data.toByteArray()) }
        fun build(): Channel = Channel(ContentValues(values))
    }

    companion object {
        fun fromCursor(cursor: Cursor): Channel {
            val values = ContentValues()
            DatabaseUtils.cursorRowToContentValues(cursor, values)
            // cursorRowToContentValues reads blobs as strings; the provider data stays bytes.
            val column = cursor.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA)
            if (column >= 0 && !cursor.isNull(column))
                values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, cursor.getBlob(column))
            return Channel(values)
        }
    }
}
