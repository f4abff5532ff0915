/*
 * Publishes up to ten Android TV home-screen recommendation cards built from the release list
 * chosen in preferences. updateRecommendations resolves the list to entities, clears previously
 * posted notifications, then for each entity loads a card bitmap, optionally overlays a title,
 * builds a ContentRecommendation and posts it under the entity id. The wide-card preference is
 * read several times and controls card size, image choice and the overlay. Card order is carried
 * by the sort key, the notification priority and, on Amazon devices, a rank extra. Each image load
 * blocks the calling thread for up to 30 seconds per attempt.
 */
package ru.rentaza.num.recommendations

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recommendation.app.ContentRecommendation
import com.bumptech.glide.Glide
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.getEntity
import ru.rentaza.num.content.releases.ReleaseProvider
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.toTmdbID
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil
import ru.rentaza.num.utils.Utils
import java.util.Locale
import java.util.concurrent.TimeUnit

object RecommendationsService {
    private const val TAG = "RecommendationsService"
    /**
     * The value "0" has no branch of its own in getProviderName and reaches "movies" through the
     * else branch.
     */
    private const val DEFAULT_RECOMMENDATION_TYPE = "0" // Movies
    /**
     * Caps both the ids taken from the provider and the entities kept after resolution, since some
     * ids may resolve to null.
     */
    private const val MAX_RECS = 10

    // Text overlay constants
    private const val TEXT_SIZE = 18f
    /**
     * Alpha 128 out of 255 gives a roughly half-transparent black band behind the title.
     */
    private const val TEXT_BACKGROUND_ALPHA = 128
    private const val TEXT_COLOR = "#eeeeee"
    private const val TEXT_PADDING = 12f
    private const val TEXT_SHADOW_RADIUS = 1f

    private val notificationManager: NotificationManager by lazy {
        App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * android.resource URI for the ep drawable, the same URI getDefaultUri() builds by default;
     * used as the image path when an entity has no poster.
     */
    private val emptyPosterUri: Uri by lazy {
        with(App.context.resources) {
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(getResourcePackageName(R.drawable.ep))
                .appendPath(getResourceTypeName(R.drawable.ep))
                .appendPath(getResourceEntryName(R.drawable.ep))
                .build()
        }
    }

    /**
     * Returns at once on non-TV devices. Wide mode uses 640x360 landscape cards; otherwise cards
     * are 400x600 portrait.
     */
    fun updateRecommendations() {
        if (!Utils.isAndroidTV()) return

        Utils.debugLog("RecommendationsService: updateRecommendations()")

        val (cardWidth, cardHeight) = if (Prefs.isWidePrefs()) 640 to 360 else 400 to 600
        Utils.debugLog("updateRecommendations cardWidth: $cardWidth cardHeight: $cardHeight")

        // mapNotNull drops ids whose entity cannot be resolved, so fewer than MAX_RECS cards may
        // be posted.
        val entities = getRecommendations()
            .mapNotNull { it.getEntity() }
            .take(MAX_RECS)

        // Clears every notification of the app, so cards from an earlier run disappear even when
        // their title is no longer in the list.
        notificationManager.cancelAll()

        entities.forEachIndexed { index, media ->
            try {
                // Each card's errors are swallowed so one failure does not stop the rest;
                // totalItems is the size after filtering, so sort keys spread over the cards
                // actually attempted.
                createAndSendNotification(media, index, entities.size, cardWidth, cardHeight)
            } catch (_: Exception) {
                // Silently ignore individual recommendation errors
            }
        }
    }

    private fun getDefaultUri(resId: Int = R.drawable.ep): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(App.context.resources.getResourcePackageName(resId))
            .appendPath(App.context.resources.getResourceTypeName(resId))
            .appendPath(App.context.resources.getResourceEntryName(resId))
            .build()
    }

    /**
     * Three tiers: the URL with an error request for the placeholder; if get() throws (timeout,
     * interruption and so on), the placeholder alone; if that fails too, a direct decode of the
     * resource, which is not cropped to the card size. Landscape cards use ec as placeholder,
     * portrait cards ep.
     */
    private fun loadImage(uri: String, cardWidth: Int, cardHeight: Int): Bitmap {
        val type =
            if (cardWidth > cardHeight)
                R.drawable.ec
            else
                R.drawable.ep

        return try {
            Glide.with(App.context)
                .asBitmap()
                .load(uri)
                .error(
                    Glide.with(App.context)
                        .asBitmap()
                        .load(getDefaultUri(type))
                )
                .centerCrop()
                .submit(cardWidth, cardHeight)
                .get(30, TimeUnit.SECONDS)
        } catch (e: Exception) {

            Log.e(TAG, "Failed to load poster: $uri", e)

            try {
                Glide.with(App.context)
                    .asBitmap()
                    .load(getDefaultUri(type))
                    .centerCrop()
                    .submit(
                        cardWidth,
                        cardHeight
                    )
                    .get(30, TimeUnit.SECONDS)
            } catch (_: Exception) {
                // Если даже Glide не сработал — грузим битмап вручную
                BitmapFactory.decodeResource(App.context.resources, type)
            }
        }
    }

    private fun createAndSendNotification(
        ent: Entity,
        index: Int,
        totalItems: Int,
        cardWidth: Int,
        cardHeight: Int
    ) {
        // Create base bitmap
        val baseBitmap = loadImage(getPosterPath(ent), cardWidth, cardHeight)

        // Create final bitmap with optional text overlay for wide mode
        val finalBitmap = if (Prefs.isWidePrefs() &&
            !ent.backdrop_path.isNullOrEmpty() &&
            (ent.original_title ?: ent.original_name ?: ent.title ?: ent.name)?.isNotBlank() == true
        ) {
            // Repeats the title fallback chain from the condition above, which already guarantees
            // a non-blank value here.
            val textToDraw = ent.original_title ?: ent.original_name ?: ent.title ?: ent.name
            drawTextToBitmap(baseBitmap, textToDraw ?: "")
        } else {
            baseBitmap
        }

        // Build basic info
        val info = buildInfoString(ent)
        // Blank genre names are dropped so the genre list holds only real names.
        val genres = ent.genres?.mapNotNull { it?.name?.capitalizeFirstLetter()?.takeIf { s -> s.isNotBlank() } }?.toTypedArray()

        // Build notification
        val builder = ContentRecommendation.Builder().apply {
            setBadgeIcon(R.drawable.num_round_white)
            setIdTag("Video${ent.id}")
            setTitle(ent.title ?: ent.name)
            setText(info)

            if (genres?.isNotEmpty() == true) {
                setGenres(genres)
            }

            // Content intent (activity)
            setContentIntentData(
                1,
                Utils.buildPendingIntent(ent.toTmdbID(), getProviderName()),
                0,
                null
            )

            // Content image
            finalBitmap?.let { setContentImage(it) }

            // Style and metadata
            setColor(getThemedColor())
            // Runtime is in minutes and the recommendation expects seconds, e.g. 120 becomes 7200.
            ent.runtime?.let { setRunningTime(it * 60L) }
            setGroup("releases")
            // Earlier items get larger keys: with 10 cards, index 0 gives "1.0" and index 9 gives
            // "0.1". totalItems is never zero here because this runs only while iterating a
            // non-empty list.
            setSortKey((1f - index.toFloat() / totalItems).toString())

            // Content type
            val contentType = if (ent.media_type == "tv") {
                "android.contentType.serial"
            } else {
                "android.contentType.movie"
            }
            setContentTypes(arrayOf(contentType))

            // Background image
            ent.backdrop_path?.let { setBackgroundImageUri(it) }
        }

        // Build and send
        val notification: Notification = builder.build().getNotificationObject(App.context)
        // Ties priority to position: index 0 gives -5000, index 9 gives -4991.
        notification.priority = index - 5000

        // Amazon-specific enhancements
        if (Utils.isAmazonDev()) {
            configureAmazonExtras(notification, ent, index)
        }

        // The card is posted only when the entity has an id; using it as the notification id means
        // a repeated title replaces its own card.
        ent.id?.let { id ->
            notificationManager.notify(id, notification)
        }
    }

    /**
     * In wide mode without a backdrop, the portrait poster is center-cropped into the 640x360
     * card.
     */
    private fun getPosterPath(ent: Entity): String {
        return if (Prefs.isWidePrefs() && !ent.backdrop_path.isNullOrEmpty()) {
            ent.backdrop_path.toString()
        } else {
            (ent.poster_path?.takeIf { it.isNotEmpty() } ?: emptyPosterUri).toString()
        }
    }

    /**
     * Joins the available parts with " · ", e.g. rating 7.44, a TV show with 3 seasons, genre
     * drama, country US and certification 16+ give "7.4 · S3 · Drama · US · 16+". String.format
     * uses the default locale, so the decimal separator may be a comma.
     */
    private fun buildInfoString(ent: Entity): String {
        val parts = buildList {
            // Rating
            ent.vote_average?.takeIf { it > 0 }?.let {
                add(String.format("%.1f", it))
            }

            // Number of seasons for TV shows
            if (ent.media_type == "tv") {
                ent.number_of_seasons?.let { add("S$it") }
            }

            // Genres
            ent.genres
                ?.mapNotNull { it?.name?.capitalizeFirstLetter()?.takeIf { s -> s.isNotEmpty() } }
                ?.let { add(it.joinToString(", ")) }

            // Countries
            val countries = ent.production_countries?.joinToString(", ") { it.iso_3166_1 }
                ?: ent.origin_country?.joinToString(", ")
                ?: ""
            if (countries.isNotEmpty()) {
                add(countries)
            }

            // Certification
            ent.certification?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        return parts.joinToString(" · ")
    }

    private fun getThemedColor(): Int {
        return with(ThemeUtil) {
            // Wraps the app context in the currently selected theme so colorAccent resolves to
            // that theme's accent.
            ContextThemeWrapper(App.context, selectedTheme).getColorFromAttr(R.attr.colorAccent)
        }
    }

    /**
     * Adds Amazon launcher extras to the built notification: rank equals the card's index, and the
     * preview URL is the link of the first video, when any exist.
     */
    private fun configureAmazonExtras(
        notification: Notification,
        ent: Entity,
        index: Int
    ) {
        with(notification.extras) {
            putString("com.amazon.extra.DISPLAY_NAME", App.context.getString(R.string.app_name))
            putInt("com.amazon.extra.RANK", index)
            putString("com.amazon.extra.LONG_DESCRIPTION", ent.overview)
            ent.videos
                ?.takeIf { it.results.isNotEmpty() }
                ?.let { putString("com.amazon.extra.PREVIEW_URL", it.results[0].link) }
            putString("com.amazon.extra.CONTENT_RELEASE_DATE", ent.year)
            ent.imdb_id
                ?.takeIf { it.isNotEmpty() }
                ?.let { putString("com.amazon.extra.IMDB_ID", it) }
        }
    }

    private fun getRecommendations(): List<TmdbId> {
        // A null provider result or null items list yields an empty list, so no cards are posted
        // after cancelAll.
        return ReleaseProvider.get(getProviderName(), true)?.items?.take(MAX_RECS) ?: emptyList()
    }

    private fun getProviderName(): String {
        // Maps the stored preference code to a release provider name; the same name is passed into
        // the card's pending intent.
        return when (getRecommendationsType()) {
            "1" -> "serials"
            "2" -> "cartoons"
            "3" -> "cartoonstv"
            "4" -> "legends"
            "5" -> "uhd"
            "6" -> "anime"
            "7" -> "animetv"
            "-1" -> "filter"
            else -> "movies"
        }
    }

    /**
     * Draws text overlay on the bottom of the bitmap
     */
    private fun drawTextToBitmap(bitmap: Bitmap?, text: String?): Bitmap? {
        // A null bitmap or blank text returns the input unchanged, with no overlay.
        if (bitmap == null || text.isNullOrBlank()) return bitmap

        return try {
            // Canvas needs a mutable bitmap, so drawing happens on a mutable ARGB_8888 copy and
            // the loaded bitmap is left untouched.
            val bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bitmapCopy)

            // Setup text paint
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(TEXT_COLOR)
                // Effective text size is 36 px.
                textSize = TEXT_SIZE * 2.0f
                typeface = try {
                    // The font is loaded from assets on every call; if loading fails, the default
                    // typeface is used.
                    Typeface.createFromAsset(App.context.assets, "cineplex.ttf")
                } catch (_: Exception) {
                    Typeface.DEFAULT
                }
                setShadowLayer(TEXT_SHADOW_RADIUS * 2, 0f, 0f, Color.BLACK)
            }

            // Ellipsize if text is too long
            val maxWidth = bitmapCopy.width - 2 * TEXT_PADDING
            val ellipsized = if (textPaint.measureText(text) > maxWidth) {
                TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END).toString()
            } else {
                text
            }

            // Draw background rectangle
            val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(TEXT_BACKGROUND_ALPHA, 0, 0, 0)
            }

            val textHeight = TEXT_SIZE * 2
            // Band top is height minus 72, e.g. 288 on a 360 px card, so the band covers rows 288
            // to 360.
            val rectTop = bitmapCopy.height - TEXT_PADDING * 2 - textHeight - TEXT_PADDING
            canvas.drawRect(
                0f,
                rectTop,
                bitmapCopy.width.toFloat(),
                bitmapCopy.height.toFloat(),
                backgroundPaint
            )

            // Draw text
            val textY = bitmapCopy.height - TEXT_PADDING * 2
            // Text starts 24 px from the left, and its baseline is 24 px above the bottom edge
            // (336 on a 360 px card).
            canvas.drawText(ellipsized, TEXT_PADDING * 2, textY, textPaint)

            bitmapCopy
        } catch (e: Exception) {
            Log.e(TAG, "Failed to draw text on bitmap: ${e.message}")
            // Any drawing failure falls back to the original bitmap without the overlay.
            bitmap
        }
    }

    private fun getRecommendationsType(): String {
        // The type is stored as a string preference; a missing or null value falls back to "0".
        return (Prefs.appPrefs.getString("recommendations_type", DEFAULT_RECOMMENDATION_TYPE)
            ?: DEFAULT_RECOMMENDATION_TYPE)
    }

    /**
     * Only the first character changes, using the default locale, e.g. "drama" becomes "Drama".
     */
    private fun String.capitalizeFirstLetter(): String = replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
}
