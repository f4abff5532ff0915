/*
 * Publishes lists of Entity items as Android TV preview channels, each identified by its display
 * name. update gets or creates the channel through create and findChannel, deletes all preview
 * programs already in it, rewrites the channel row, and inserts one program per entity built by
 * getProgram. A background thread then calls removeDuplicate to delete the other channels that
 * carry the same name. All provider access goes through App.context.contentResolver.
 */
package ru.rentaza.num.channels

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat

import kotlin.concurrent.thread

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.tmdb.model.entity.toTmdbID
import ru.rentaza.num.utils.Utils

/**
 * name serves as both the shown channel title and the key used to find the channel again;
 * providerName goes into every program's pending intent.
 */
class ChannelProvider(private val name: String, private val providerName: String) {
    /**
     * Channel.fromCursor only needs id and displayName from these columns for the name matching in
     * findChannel and removeDuplicate.
     */
    private val CHANNELS_PROJECTION = arrayOf(
        TvContractCompat.Channels._ID,
        TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
        TvContractCompat.Channels.COLUMN_BROWSABLE
    )

    /**
     * Returns the id of the first channel whose display name equals name; only when none exists
     * does it insert a TYPE_PREVIEW channel, store the round launcher icon as its logo and request
     * that it be made browsable.
     */
    fun create(): Long {
        var channelId = findChannel()
        if (channelId != -1L)
            return channelId

        val channel = Channel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName(name)
            .setAppLinkIntentUri(Uri.parse("num://ru.rentaza.num/update_channel"))
            .build()

        // parseId takes the trailing numeric id of the row uri returned by insert.
        channelId = ContentUris.parseId(
            App.context.contentResolver.insert(
                TvContractCompat.Channels.CONTENT_URI,
                channel.toContentValues()
            )
        )

        val bitmap = BitmapFactory.decodeResource(App.context.resources, R.mipmap.ic_launcher_round)
        ChannelLogoUtils.storeChannelLogo(App.context, channelId, bitmap)
        TvContractCompat.requestChannelBrowsable(App.context, channelId)
        return channelId
    }

    /**
     * Replaces the channel's contents rather than merging, so after the inserts the programs match
     * the list in order; an empty list leaves the channel with no programs.
     */
    fun update(list: List<Entity>) {
        val channelId = create()
        // With null selection and arguments, this deletes every preview program of this channel.
        App.context.contentResolver.delete(
            TvContractCompat.buildPreviewProgramsUriForChannel(channelId),
            null,
            null
        )

        // A channel found by name, not just a new one, has its type, name and app link rewritten
        // here.
        val channel = Channel.Builder()
            .setDisplayName(name)
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setAppLinkIntentUri(Uri.parse("num://ru.rentaza.num/update_channel"))
            .build()

        App.context.contentResolver.update(
            TvContractCompat.buildChannelUri(channelId),
            channel.toContentValues(),
            null,
            null
        )

        // Weights count down from the list size, so the first entity gets the highest weight: a
        // list of 3 gives weights 3, 2, 1.
        list.forEachIndexed { i, ent ->
            val program = getProgram(channelId, ent, list.size - i)
            App.context.contentResolver.insert(
                TvContractCompat.PreviewPrograms.CONTENT_URI,
                program.toContentValues()
            )
        }

        // Give the provider time to settle before cleaning up same-named channels
        thread {
            Thread.sleep(1000)
            // Runs after update has returned; channelId is the channel just filled, so it is kept.
            removeDuplicate(channelId)
        }
    }

    /**
     * Builds the genre line from up to four parts joined by " · ", for example "7.3 · S2 · Drama,
     * Comedy · US".
     */
    private fun getProgram(channelId: Long, ent: Entity, weight: Int): PreviewProgram {
        val genres = mutableListOf<String>()
        // A null rating, or one not above zero, adds no rating part.
        ent.vote_average?.let {
            if (it > 0)
                genres.add(String.format("%.1f", it))
        }
        // The season count, such as "S3", is added only for "tv" entities.
        if (ent.media_type == "tv")
            ent.number_of_seasons?.let {
                genres.add("S$it")
            }
        ent.genres?.let {
            // Each genre name gets its first character title-cased, so "drama" becomes "Drama".
            genres.add(it.joinToString(", ") { g -> g.name.replaceFirstChar { c -> c.titlecase() } })
        }
        // Country codes come from production_countries and fall back to origin_country only when
        // that gives an empty string; if both are empty, no country part is added.
        var country =
            ent.production_countries?.map { it.iso_3166_1 }?.joinToString(", ") ?: ""
        if (country.isEmpty())
            country = ent.origin_country?.joinToString(", ") ?: ""
        if (country.isNotEmpty())
            genres.add(country)
        // The review rating is vote_average halved, so 8.0 becomes 4.0, or "0" when it is null.
        // Duration converts runtime minutes to milliseconds, so 90 gives 5,400,000.
        val builder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setTitle(ent.title)
            .setAvailability(TvContractCompat.PreviewProgramColumns.AVAILABILITY_AVAILABLE)
            .setDescription(ent.overview)
            .setGenre(genres.joinToString(" · "))
            .setReviewRating((ent.vote_average?.div(2) ?: 0).toString())
            .setIntent(Utils.buildPendingIntent(ent.toTmdbID(), providerName))
            .setInternalProviderId(ent.id.toString())
            .setWeight(weight)
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
            .setDurationMillis((ent.runtime ?: 0) * 60 * 1000)
            .setReleaseDate(ent.year)
            .setSearchable(true)
            .setLive(false)
            .apply {
                // Poster art and its 2:3 ratio are set only when poster_path is non-null.
                ent.poster_path?.let {
                    setPosterArtUri(Uri.parse(it))
                    setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3)
                }
            }

        // The 16:9 thumbnail needs both a non-empty backdrop_path and the backdrop preference
        // enabled.
        if (!ent.backdrop_path.isNullOrEmpty() && Prefs.enableBackdrop()) {
            builder.setThumbnailUri(Uri.parse(ent.backdrop_path))
                .setThumbnailAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
        }

        return builder.build()
    }

    /**
     * Scans all channels linearly and returns -1 when the query gives a null cursor or no display
     * name matches.
     */
    private fun findChannel(): Long {
        val cursor = App.context.contentResolver
            .query(
                TvContractCompat.Channels.CONTENT_URI, CHANNELS_PROJECTION, null, null,
                null
            )
        cursor?.let {
            if (it.moveToFirst()) {
                do {
                    val channel = Channel.fromCursor(it)
                    if (name == channel.displayName) {
                        // Closed here because the early return skips the close below.
                        it.close()
                        return channel.id
                    }
                } while (it.moveToNext())
            }
            it.close()
        }
        return -1
    }

    /**
     * Collects the ids of all channels with this name except excludeId, then deletes each one by
     * its channel uri.
     */
    private fun removeDuplicate(excludeId: Long) {
        val ids = mutableListOf<Long>()
        val cursor = App.context.contentResolver
            .query(TvContractCompat.Channels.CONTENT_URI, CHANNELS_PROJECTION, null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                do {
                    val channel = Channel.fromCursor(it)
                    if (name == channel.displayName && excludeId != channel.id)
                        ids.add(channel.id)
                } while (it.moveToNext())
            }
            it.close()
        }
        // The channel kept is excludeId, so every other same-named channel is deleted.
        if (ids.isEmpty())
            return

        ids.forEach {
            App.context.contentResolver.delete(TvContractCompat.buildChannelUri(it), null, null)
        }
    }
}
