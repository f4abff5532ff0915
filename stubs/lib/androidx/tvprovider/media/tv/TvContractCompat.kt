// Stand-in for androidx.tvprovider (the registries don't serve it): the contract of the TV provider,
// with the names the app uses, over the platform's android.media.tv.TvContract.
package androidx.tvprovider.media.tv

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri

object TvContractCompat {
    object Channels {
        val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
        const val _ID = "_id"
        const val TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW
        const val COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME
        const val COLUMN_INTERNAL_PROVIDER_DATA = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA
        const val COLUMN_BROWSABLE = TvContract.Channels.COLUMN_BROWSABLE
    }

    object PreviewPrograms {
        val CONTENT_URI: Uri = TvContract.PreviewPrograms.CONTENT_URI
    }

    object WatchNextPrograms {
        val CONTENT_URI: Uri = TvContract.WatchNextPrograms.CONTENT_URI
        const val WATCH_NEXT_TYPE_WATCHLIST = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST
    }

    object PreviewProgramColumns {
        const val TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE
        const val TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES
        const val AVAILABILITY_AVAILABLE = TvContract.PreviewPrograms.AVAILABILITY_AVAILABLE
        const val ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9
        const val ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3
    }

    fun buildChannelUri(channelId: Long): Uri = TvContract.buildChannelUri(channelId)

    fun buildPreviewProgramsUriForChannel(channelId: Long): Uri = TvContract.buildPreviewProgramsUriForChannel(channelId)

    fun buildPreviewProgramUri(programId: Long): Uri = TvContract.buildPreviewProgramUri(programId)

    fun buildWatchNextProgramUri(programId: Long): Uri = TvContract.buildWatchNextProgramUri(programId)

    /** Asks the launcher to show the channel on the home screen. */
    fun requestChannelBrowsable(context: Context, channelId: Long) {
        context.startActivity(
            Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE)
                .putExtra(TvContract.EXTRA_CHANNEL_ID, channelId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
