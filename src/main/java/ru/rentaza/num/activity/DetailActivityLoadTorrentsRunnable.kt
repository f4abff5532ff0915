/*
 * Binds the torrents to rvTorrents through a TorrentAdapter with two callbacks. The first hands
 * the torrent to activity.startTorrent. The second opens its magnet link in an external app
 * through a chooser. If rvTorrents is not found, nothing is set up.
 */
package ru.rentaza.num.activity

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import ru.rentaza.num.R
import ru.rentaza.num.activity.adapters.TorrentAdapter
import ru.rentaza.num.app.App
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.Sort

class DetailActivityLoadTorrentsRunnable(
    private val list: List<Torrent>,
    private val activity: DetailActivity
) : Runnable {
    override fun run() {
        activity.findViewById<RecyclerView>(R.id.rvTorrents)?.let { rv ->
            rv.setHasFixedSize(true)
            rv.layoutManager = LinearLayoutManager(rv.context)

            rv.adapter = TorrentAdapter(
                list,
                      { torrent, _ ->
                    activity.startTorrent(torrent)
                },
                { torrent ->
                    val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(torrent.magnet))
                    // NEW_TASK and the "title" extra go on the inner VIEW intent; the chooser
                    // wraps that intent with an empty title.
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    sendIntent.putExtra("title", torrent.name)
                    val openIntent = Intent.createChooser(sendIntent, "")

                    // Resolution is checked on the inner intent. The timestamp is recorded and the
                    // entity hidden only when some app can handle the magnet link; otherwise a
                    // toast is posted to the main looper.
                    if (sendIntent.resolveActivity(App.context.packageManager) != null) {
                        Sort.setTimestamp(torrent)
                        activity.hideEntity()
                        activity.startActivity(openIntent)
                    } else {
                        Handler(Looper.getMainLooper()).post(TorrentNotFoundToast)
                    }
                })

            // Focus is requested 500 ms later through a posted runnable, not right after the
            // adapter is set.
            rv.postDelayed(DetailActivityLoadTorrentsFocusRunnable(rv), 500L)
        }
    }
}
