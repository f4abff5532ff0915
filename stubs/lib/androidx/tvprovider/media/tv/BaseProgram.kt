// Stand-in for androidx.tvprovider (the registries don't serve it): a program row of the TV provider,
// kept as the ContentValues the provider stores.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.media.tv.TvContract
import android.net.Uri

abstract class BaseProgram internal constructor(protected val values: ContentValues) {
    val id: Long get() = values.getAsLong("_id") ?: -1L
    val internalProviderId: String? get() = values.getAsString(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)
    val intent: Intent?
        get() = values.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI)?.let { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }

    fun toContentValues(): ContentValues = ContentValues(values).apply { remove("_id") }

    @Suppress("UNCHECKED_CAST")
    abstract class Builder<T : Builder<T>> {
        internal val values = ContentValues()

        fun setTitle(title: String?): T = put(TvContract.PreviewPrograms.COLUMN_TITLE, title)
        fun setDescription(description: String?): T = put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description)
        fun setGenre(genre: String?): T = put(TvContract.PreviewPrograms.COLUMN_CANONICAL_GENRE, genre)
        fun setIntent(intent: Intent): T = put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME))
        fun setInternalProviderId(id: String?): T = put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id)
        fun setType(type: Int): T = put(TvContract.PreviewPrograms.COLUMN_TYPE, type)
        fun setDurationMillis(duration: Int): T = put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, duration)
        fun setSearchable(searchable: Boolean): T = put(TvContract.PreviewPrograms.COLUMN_SEARCHABLE, if (searchable) 1 else 0)
        fun setLive(live: Boolean): T = put(TvContract.PreviewPrograms.COLUMN_LIVE, if (live) 1 else 0)
        fun setReleaseDate(date: String?): T = put(TvContract.PreviewPrograms.COLUMN_RELEASE_DATE, date)
        fun setReviewRating(rating: String?): T = put(TvContract.PreviewPrograms.COLUMN_REVIEW_RATING, rating)
        fun setPosterArtUri(uri: Uri?): T = put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri?.toString())
        fun setPosterArtAspectRatio(ratio: Int): T = put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio)
        fun setThumbnailUri(uri: Uri?): T = put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI, uri?.toString())
        fun setThumbnailAspectRatio(ratio: Int): T = put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO, ratio)
        fun setAvailability(availability: Int): T = put(TvContract.PreviewPrograms.COLUMN_AVAILABILITY, availability)

        protected fun put(column: String, value: Any?): T {
            when (value) {
                null -> values.putNull(column)
                is Int -> values.put(column, value)
                is Long -> values.put(column, value)
                else -> values.put(column, value.toString())
            }
            return this as T
        }
    }

    companion object {
        internal fun valuesOf(cursor: Cursor): ContentValues = ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) }
    }
}
