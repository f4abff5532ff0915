/*
 * Shows one entity's torrents as a vertical list. A short press on a row calls
 * Torrents.startTorrent with false, and a long press calls it with true, both for the same entity.
 */
package ru.rentaza.num.activity.torrents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import ru.rentaza.num.databinding.FragmentTorrentsBinding
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.tmdb.model.entity.Entity

class TorrentsFragment : Fragment() {

    private var _binding: FragmentTorrentsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window it throws.
     */
    private val binding get() = _binding!!
    private var entity: Entity? = null
    private var torrents: List<Torrent>? = null

    companion object {
        /**
         * Both values are set as plain fields, not through the arguments bundle. If torrents is
         * still null when the view is built, an empty list is shown.
         */
        fun newInstance(entity: Entity?, torrents: List<Torrent>) = TorrentsFragment().apply {
            this.entity = entity
            this.torrents = torrents
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTorrentsBinding.inflate(inflater, container, false)

        with(binding.rvTorrents) {
            // Tells RecyclerView that its own size does not depend on the adapter's contents.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)

            adapter = TorrentsAdapter(
                torrents ?: emptyList(),
                { torr, _ -> Torrents.startTorrent(entity, torr, false) },
                { torr -> Torrents.startTorrent(entity, torr, true) }
            )
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy.
        _binding = null
    }
}
