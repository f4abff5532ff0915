/*
 * Keeps Android TV home-screen preview channels filled with title lists and maps a stored program
 * back to its title. update tidies the channel table, finds or creates the channel for a name, and
 * clears its programs. It then rewrites the channel's label and link, and inserts one program per
 * title in a named coroutine, with createProgram building each program. Channel listing, removal
 * and creation all run under one shared lock. Reading goes the other way: a preview program's row
 * is queried and the JSON extras on its intent are turned back into an Entity.
 */
package ru.rentaza.num.channels

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import java.net.URISyntaxException
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ru.rentaza.num.R
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.app.App
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.getEntity
import ru.rentaza.num.tmdb.Urls
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Coroutines
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

object ChannelManager {
    private const val TAG = "ChannelManager"
    /**
     * Guards update, removeAllChannels and removeLostChannels. JVM monitors are reentrant, so
     * update may call removeLostChannels without deadlocking.
     */
    private val lock = Any()

    /**
     * setLanguage runs first so the labels come out in the app's language. A name not listed is
     * returned as is, so "xyz" is labelled "xyz".
     */
    private fun getChannelDisplayName(name: String): String {
        setLanguage(App.context)
        val res = App.context.resources
        return when (name) {
            "history"   -> res.getString(R.string.history)
            "favorite"  -> res.getString(R.string.favorite)
            "movies"    -> res.getString(R.string.releases_movies)
            "uhd"       -> res.getString(R.string.releases_uhd)
            "serials"   -> res.getString(R.string.releases_tvs)
            "cartoons"  -> res.getString(R.string.cartoons)
            "anime"     -> res.getString(R.string.anime)
            "cartoonstv" -> res.getString(R.string.cartoonstv)
            "animetv"   -> res.getString(R.string.animetv)
            "legends"   -> res.getString(R.string.top_rated)
            "filter"    -> res.getString(R.string.filter)
            else        -> name
        }
    }

    fun update(name: String, list: List<TmdbId>) {
        removeLostChannels()
        synchronized(lock) {
            val displayName = getChannelDisplayName(name)
            // When get finds nothing, the channel is added and read again. If that read is still
            // null, update returns without touching any programs.
            val channel = ChannelHelper.get(name)
                ?: (ChannelHelper.add(name, displayName).let { ChannelHelper.get(name) }) ?: return

            // A job still inserting an earlier list for this name is cancelled first, so only this
            // list fills the channel.
            Coroutines.cancel("update_${name}_items")
            // Every existing program of the channel is removed, so the new list replaces the old
            // one instead of adding to it.
            App.context.contentResolver.delete(
                TvContractCompat.buildPreviewProgramsUriForChannel(channel.id), null, null
            )

            // The channel row is rewritten on every call, so its label and link follow the current
            // language.
            val updateValues = Channel.Builder()
                .setDisplayName(displayName)
                .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setAppLinkIntentUri(Uri.parse("num://ru.rentaza.num/update_channel/$displayName"))
                .build()
                .toContentValues()
            App.context.contentResolver.update(
                TvContractCompat.buildChannelUri(channel.id), updateValues, null, null
            )

            // The job tag is the same one cancelled above, so a later update for this name stops
            // this job.
            Coroutines.launch("update_${name}_items") {
                val total = list.size
                // The weight counts down from the list size, so three titles get 3, 2 and 1, and
                // the first title carries the highest weight. A title whose entity can't be
                // resolved gives null and is skipped.
                list.forEachIndexed { idx, id ->
                    val program = createProgram(channel.id, name, id, total - idx)
                    // A cancelled job inserts nothing more.
                    coroutineContext.ensureActive()
                    program?.let {
                        App.context.contentResolver.insert(
                            TvContractCompat.PreviewPrograms.CONTENT_URI,
                            it.toContentValues()
                        )
                    }
                }
            }
        }
    }

    fun removeAllChannels() {
        synchronized(lock) {
            ChannelHelper.list().forEach { ChannelHelper.rem(it) }
        }
    }

    private fun removeLostChannels() {
        synchronized(lock) {
            // Удаляем каналы с null провайдерными данными
            ChannelHelper.list()
                .filter { it.internalProviderDataByteArray == null }
                .forEach { ChannelHelper.rem(it) }

            // Удаляем дубликаты
            val channels = ChannelHelper.list()
            // Each index i is paired with every later index j, and j is removed when its data
            // equals i's. For channels A, B, A′ where A′ matches A, only A′ goes. distinctBy stops
            // a channel that matches several earlier ones from being removed twice.
            channels.flatMapIndexed { i, _ ->
                (channels.lastIndex downTo i + 1).map { j -> i to j }
            }.filter { (i, j) ->
                channels[i].data == channels[j].data
            }.mapNotNull { (_, j) -> channels.getOrNull(j) }
                .distinctBy { it.id }
                .forEach { ChannelHelper.rem(it) }
        }
    }

    @Throws(URISyntaxException::class)
    fun getEntityFromPreviewProgramId(previewProgramId: Long): Entity? {
        val programUri = TvContractCompat.buildPreviewProgramUri(previewProgramId)
        // Returns null when the query gives no cursor, the row is missing, or the program has no
        // intent.
        App.context.contentResolver.query(programUri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val intent = PreviewProgram.fromCursor(cursor).intent
                intent?.let { return getEntityFromIntent(it) }
            }
        }
        return null
    }

    /** The title a program's intent carries, also in a Watch Next program the launcher copied from a preview. */
    internal fun getEntityFromIntent(intent: Intent): Entity? {
        // A full Entity in "EntityJS" is used first. Otherwise the id in "TmdbIDJS" is resolved
        // through getEntity.
        val entityJS = intent.getStringExtra("EntityJS")
        val entity = entityJS?.let { js -> Utils.getJson(js, Entity::class.java) }
        if (entity != null) return entity
        intent.getStringExtra("TmdbIDJS")?.let { tidJS ->
            Utils.getJson(tidJS, TmdbId::class.java)?.let { tid ->
                return tid.getEntity()
            }
        }
        return null
    }

    internal fun createProgram(channelId: Long, providerName: String, id: TmdbId, weight: Int): PreviewProgram? {
        val entity = id.getEntity() ?: return null
        // The genre line joins whichever parts exist with " · ". A show rated 8.0 with 2 seasons
        // starts "8.0 · S2 · …", and the decimal mark follows the default locale.
        val genre = buildList {
            // A rating that is missing or zero is left out.
            entity.vote_average?.takeIf { it > 0 }?.let { add(String.format("%.1f", it)) }
            if (entity.media_type == "tv") entity.number_of_seasons?.let { add("S$it") }
            entity.genres?.let {
                add(it.mapNotNull { g ->
                    g?.name?.replaceFirstChar { ch -> ch.titlecase(Locale.getDefault()) }
                }.joinToString(", "))
            }
            // Страны производства, иначе страны происхождения
            val countries = entity.production_countries?.joinToString(", ") { it.iso_3166_1 }
                ?.takeIf { it.isNotEmpty() }
                ?: entity.origin_country?.joinToString(", ")
            // An empty list of production countries falls back to origin_country.
            countries?.let { add(it) }
            entity.certification?.takeIf { it.isNotBlank() }?.let { add(it) }
        }.joinToString(" · ")

        // The runtime in minutes becomes milliseconds, so 120 gives 7,200,000. A missing runtime
        // gives 0.
        val builder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setTitle(entity.title)
            .setAvailability(TvContractCompat.PreviewProgramColumns.AVAILABILITY_AVAILABLE)
            .setDescription(entity.overview)
            .setGenre(genre)
            .setIntent(Utils.buildPendingIntent(id, providerName))
            .setInternalProviderId(entity.id.toString())
            .setWeight(weight)
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
            .setDurationMillis((entity.runtime ?: 0) * 60 * 1000)
            .setSearchable(true)
            .setLive(false)

        entity.year?.let { builder.setReleaseDate(it) }
        // The review rating is half of vote_average, so 8.0 is stored as "4.0".
        entity.vote_average?.let { builder.setReviewRating((it / 2.0).toString()) }

        // A backdrop is used only when one exists and the preference is on. It then serves as both
        // the 16:9 poster and the thumbnail.
        if (!entity.backdrop_path.isNullOrEmpty() && Prefs.enableBackdrop()) {
            val uri = Uri.parse(Urls.replaceOrigImg(entity.backdrop_path!!))
            builder.setPosterArtUri(uri)
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                .setThumbnailUri(uri)
                .setThumbnailAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
        } else {
            // Without a poster_path, the art falls back to an android.resource URI for
            // R.drawable.ep, built from its package, type and entry names.
            val uri = entity.poster_path?.let { Uri.parse(Urls.replaceOrigImg(it)) }
                ?: Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(App.context.resources.getResourcePackageName(R.drawable.ep))
                    .appendPath(App.context.resources.getResourceTypeName(R.drawable.ep))
                    .appendPath(App.context.resources.getResourceEntryName(R.drawable.ep))
                    .build()
            builder.setPosterArtUri(uri)
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3)
        }
        return builder.build()
    }
}
