// Stand-in for androidx.recommendation (the registries don't serve it): a content recommendation
// built from what the app sets, turned into the notification that pre-O launchers show.
package androidx.recommendation.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

class ContentRecommendation private constructor(private val b: Builder) {
    fun getNotificationObject(context: Context): Notification {
        val builder = Notification.Builder(context)
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setContentTitle(b.title)
            .setContentText(b.text)
            .setSmallIcon(b.badgeIcon)
            .setColor(b.color)
            .setGroup(b.group)
            .setSortKey(b.sortKey)
            .setLargeIcon(b.contentImage)
            .setOnlyAlertOnce(true)
        b.contentIntent?.let {
            // The stub always makes an activity PendingIntent and drops the intentType and options
            // passed to setContentIntentData, while the library chooses an activity, broadcast or
            // service intent from intentType.
            builder.setContentIntent(PendingIntent.getActivity(context, b.contentRequestCode, it, PendingIntent.FLAG_IMMUTABLE))
        }
        val extras = Bundle()
        b.contentTypes?.let { extras.putStringArray(EXTRA_CONTENT_TYPES, it) }
        b.genres?.let { extras.putStringArray(EXTRA_GENRES, it) }
        b.backgroundImageUri?.let { extras.putString(EXTRA_BACKGROUND_IMAGE_URI, it) }
        extras.putLong(EXTRA_RUNNING_TIME, b.runningTime)
        builder.addExtras(extras)
        return builder.build()
    }

    companion object {
        const val EXTRA_CONTENT_TYPES = "android.contentType"
        const val EXTRA_GENRES = "android.contentGenre"
        const val EXTRA_BACKGROUND_IMAGE_URI = "android.backgroundImageUri"
        const val EXTRA_RUNNING_TIME = "android.contentLength"
    }

    class Builder {
        internal var idTag: String? = null
        internal var title: String? = null
        internal var text: String? = null
        internal var badgeIcon = 0
        internal var genres: Array<String>? = null
        internal var contentTypes: Array<String>? = null
        internal var contentIntent: Intent? = null
        internal var contentRequestCode = 0
        internal var contentImage: Bitmap? = null
        internal var color = 0
        internal var runningTime = 0L
        internal var group: String? = null
        internal var sortKey: String? = null
        internal var backgroundImageUri: String? = null

        fun setIdTag(tag: String) = apply { idTag = tag }
        fun setTitle(value: String?) = apply { title = value }
        fun setText(value: String?) = apply { text = value }
        fun setBadgeIcon(resId: Int) = apply { badgeIcon = resId }
        fun setGenres(value: Array<String>) = apply { genres = value }
        fun setContentTypes(value: Array<String>) = apply { contentTypes = value }
        fun setContentIntentData(intentType: Int, intent: Intent, requestCode: Int, options: Bundle?) =
            apply { contentIntent = intent; contentRequestCode = requestCode }
        fun setContentImage(image: Bitmap) = apply { contentImage = image }
        fun setColor(value: Int) = apply { color = value }
        fun setRunningTime(seconds: Long) = apply { runningTime = seconds }
        fun setGroup(value: String) = apply { group = value }
        fun setSortKey(value: String) = apply { sortKey = value }
        fun setBackgroundImageUri(uri: String) = apply { backgroundImageUri = uri }
        fun build(): ContentRecommendation = ContentRecommendation(this)
    }
}
