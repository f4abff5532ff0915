/*
 * Keeps this app's Android TV preview channels in the system TV provider, keyed by a name stored
 * as the channel's internal provider data. add inserts a channel, stores its logo and asks the
 * system to make it browsable. get, list and rem query or delete rows. Matching by name goes
 * through the data extension at the end of the file, which turns that provider data back into a
 * string. add calls get first, so an existing name is not inserted again.
 */
package ru.rentaza.num.channels

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.VectorDrawable
import android.net.Uri
import android.provider.BaseColumns
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.TvContractCompat
import java.nio.charset.Charset
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil

object ChannelHelper {

    /**
     * Cursors read only these three columns, so the Channel objects built from them carry just id,
     * display name and provider data; the data extension needs the third.
     */
    private val CHANNELS_PROJECTION: Array<String> = arrayOf(
        BaseColumns._ID,
        TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
        TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_DATA
    )

    fun add(name: String, displayName: String) {
        if (get(name) == null) {
            val channelBuilder = Channel.Builder()
                .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setDisplayName(displayName)
                .setInternalProviderData(name)
            // The app link holds the display name, not the key name, so whatever handles this URI
            // receives the human-facing label.
            val uriApp = Uri.parse("num://ru.rentaza.num/update_channel/$displayName")
            val channelUri = channelBuilder
                .setAppLinkIntentUri(
                    uriApp
                )
                .build()
                .toContentValues().run {
                    App.context.contentResolver.insert(TvContractCompat.Channels.CONTENT_URI, this)
                }
            // insert can return null, and in that case no logo is stored and no browsable request
            // is made.
            channelUri?.run {
                val id = ContentUris.parseId(this)
                setChannelLogo(id, name)
                TvContractCompat.requestChannelBrowsable(App.context, id)
            }
        }
    }

    /**
     * Scans every channel row in order and returns the first one whose decoded data equals name;
     * use closes the cursor even on that early return.
     */
    fun get(name: String): Channel? {
        App.context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI,
            CHANNELS_PROJECTION,
            null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val c = Channel.fromCursor(cursor)
                    if (name == c.data)
                        return c
                } while (cursor.moveToNext())
            }
        }
        return null
    }

    fun rem(channel: Channel) {
        App.context.contentResolver.delete(
            TvContractCompat.buildChannelUri(channel.id), null,
            null
        )
    }

    fun list(): List<Channel> {
        val channels = arrayListOf<Channel>()
        App.context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI,
            CHANNELS_PROJECTION,
            null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val channel = Channel.fromCursor(cursor)
                    channels.add(channel)
                } while (cursor.moveToNext())
            }
        }
        return channels
    }

    private fun setChannelLogo(channelId: Long, data: String) {
        val wrapper = ContextThemeWrapper(App.context, ThemeUtil.selectedTheme)
        // Unknown names fall back to num_round, and "cartoons" switches icon when the app theme
        // preference is "rogach". The wrapper lets theme attributes inside the drawables resolve
        // against the selected theme.
        val id = when (data) {
            "filter" -> R.drawable.num_filter
            "favorite" -> R.drawable.num_favorite
            "history" -> R.drawable.num_history
            "serials" -> R.drawable.num_serials
            "movies" -> R.drawable.num_movies
            "animetv" -> R.drawable.num_animetv
            "anime" -> R.drawable.num_anime
            "legends" -> R.drawable.num_legends
            "cartoons" -> if (Prefs.appTheme == "rogach") R.drawable.num_pony else R.drawable.num_cartoons
            "cartoonstv" -> R.drawable.num_cartoonstv
            "uhd" -> R.drawable.num_uhd
            else -> R.drawable.num_round
        }
        convertToBitmap(wrapper, id)?.run {
            ChannelLogoUtils.storeChannelLogo(App.context, channelId, this)
        }

    }

    /**
     * Vector drawables are drawn at their intrinsic size into an ARGB_8888 bitmap; any other
     * drawable type is decoded from the raw resource instead, which may yield null.
     */
    private fun convertToBitmap(context: Context, vectorResId: Int): Bitmap? {
        val drawable = AppCompatResources.getDrawable(context, vectorResId)
        if(drawable == null)
            return null

        if (drawable is VectorDrawable) {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } else {
            return BitmapFactory.decodeResource(context.getResources(), vectorResId)
        }
    }


}

/**
 * Decodes the provider data with the platform default charset; a channel without provider data
 * yields "fake" plus its id, for example "fake7" for id 7.
 */
val Channel.data: String
    get() {
        return this.internalProviderDataByteArray?.run {
            String(this, Charset.defaultCharset())
        } ?: "fake${this.id}"
    }
