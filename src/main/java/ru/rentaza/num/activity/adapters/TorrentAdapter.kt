/*
 * Shows a list of Torrent objects as rows of the torrent_item layout: name, source, date, size and
 * arrow-marked upload and download counts, plus the ivViewed image only when Sort.getTimestamp for
 * that torrent is above zero. Each ViewHolder keeps its adapter so its listeners can read the
 * shared torrents list and call the adapter's callbacks. A tap or long press runs its callback on
 * a new worker thread, then posts notifyDataSetChanged to the main looper so every row binds
 * again.
 */
package ru.rentaza.num.activity.adapters

import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlin.concurrent.thread
import ru.rentaza.num.R
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.Sort

class TorrentAdapter(val torrents: List<Torrent>, val onClick: (torrent: Torrent, pos: Int) -> Unit, val onLongClick: (torrent: Torrent) -> Unit) : RecyclerView.Adapter<TorrentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TorrentAdapter.ViewHolder {
        // Inflating against the parent without attaching gives the row its layout params and
        // leaves attaching to RecyclerView.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.torrent_item, parent, false);
        return ViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: TorrentAdapter.ViewHolder, position: Int) {
        val name = torrents[position].name
        val date = torrents[position].date
        val size = torrents[position].size
        val upload = torrents[position].upload
        val download = torrents[position].download
        val source = torrents[position].source

        val UTime = Sort.getTimestamp(torrents[position])

        val tv_Name = holder.view.findViewById<TextView>(R.id.tvTorrName)
        // Each text field is filled only if the layout has that view, so a missing id is skipped.
        if (tv_Name != null)
            tv_Name.text = name
        val iv_Source = holder.view.findViewById<TextView>(R.id.tvTorrSource)
        if (iv_Source != null)
            iv_Source.text = source
        val tv_Date = holder.view.findViewById<TextView>(R.id.tvTorrDate)
        if (tv_Date != null)
            tv_Date.setText(date)
        val tv_Data = holder.view.findViewById<TextView>(R.id.tvTorrUpload)
        if (tv_Data != null)
            tv_Data.text = "\u21D1 " + upload
        val tv_Down = holder.view.findViewById<TextView>(R.id.tvTorrDownload)
        if (tv_Down != null)
            tv_Down.text = "\u21D3 " + download
        val tv_Size = holder.view.findViewById<TextView>(R.id.tvTorrSize)
        if (tv_Size != null)
            tv_Size.setText(size)

        // Both branches are needed because holders are recycled; without the GONE branch a reused
        // row would keep the previous torrent's marker.
        if (UTime > 0)
            holder.view.findViewById<ImageView>(R.id.ivViewed).visibility = View.VISIBLE
        else
            holder.view.findViewById<ImageView>(R.id.ivViewed).visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return torrents.size
    }

    class ViewHolder(val view: View, val adapter: TorrentAdapter) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener {
                // The position is read once on the main thread; a worker thread keeps the main
                // thread free while the callback runs.
                val position = adapterPosition
                thread {
                    // adapterPosition is -1 when the holder is unbound, and the size check also
                    // covers a list that changed before this thread ran, so out-of-range positions
                    // do nothing.
                    if (adapter.torrents.size > position && position >= 0) {
                        val torrent = adapter.torrents[position];
                        adapter.onClick(torrent, position)
                        // notifyDataSetChanged must run on the main thread, so it is posted there
                        // after the callback returns.
                        Handler(Looper.getMainLooper()).post {
                            adapter.notifyDataSetChanged()
                            view.requestFocus()
                        }
                    }
                }
            }

            view.setOnLongClickListener {
                val position = adapterPosition
                thread {
                    if (adapter.torrents.size > position && position >= 0) {
                        val torrent = adapter.torrents[position];
                        adapter.onLongClick(torrent)
                        Handler(Looper.getMainLooper()).post {
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
                // Returning true consumes the long press, so the tap listener does not also fire.
                true

            }
        }

    }
}
