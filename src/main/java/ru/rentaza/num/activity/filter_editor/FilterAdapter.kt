/*
 * Shows the filter list in a RecyclerView and turns row clicks, long clicks and focus changes into
 * callbacks that carry the row's FltData and position. setList only stores the given list
 * reference and makes no copy. A caller that mutates that list must then call refresh, add, remove
 * or changed so the rows follow.
 */
package ru.rentaza.num.activity.filter_editor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import ru.rentaza.num.R
import ru.rentaza.num.filter.FltData

class FilterAdapter(val onClick: (FltData, Int) -> Unit, val onLongClick: (FltData, Int) -> Unit, val onSelect: (FltData, Int, Boolean) -> Unit) :
    RecyclerView.Adapter<FilterAdapter.ViewHolder>() {
    var filters: List<FltData> = listOf()

    class ViewHolder(val view: View, val adapter: FilterAdapter) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                // bindingAdapterPosition can be -1 or stale while a row is being removed, so each
                // listener checks it against the current list before indexing.
                val pos = bindingAdapterPosition
                if (pos >= 0 && pos < adapter.filters.size) {
                    val filter = adapter.filters[pos]
                    adapter.onClick(filter, pos)
                }
            }
            view.setOnLongClickListener {
                val pos = bindingAdapterPosition
                if (pos >= 0 && pos < adapter.filters.size) {
                    val filter = adapter.filters[pos]
                    adapter.onLongClick(filter, pos)
                }
                // Returning true consumes the long press, so a plain click is not also delivered
                // for it.
                true
            }
            view.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition
                if (pos >= 0 && pos < adapter.filters.size) {
                    val filter = adapter.filters[pos]
                    // This fires both when the row gains focus and when it loses focus; hasFocus
                    // tells the callback which.
                    adapter.onSelect(filter, pos, hasFocus)
                }
            }
        }
    }

    fun setList(filters: List<FltData>) {
        this.filters = filters
    }

    fun refresh() {
        // The list may have grown, shrunk or been sorted, so every row is rebound.
        notifyDataSetChanged()
    }

    /**
     * These methods only notify; the list must already hold the change at that position.
     */
    fun add(position: Int) {
        notifyItemInserted(position)
    }

    fun remove(position: Int) {
        notifyItemRemoved(position)
    }

    fun changed(position: Int) {
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.filter_item, parent, false)
        // Background and font are set once per created view, not on every bind, because recycled
        // views keep them.
        view.background = ResourcesCompat.getDrawable(parent.resources, R.drawable.torrent_bg, null)
        val font = ResourcesCompat.getFont(parent.context, R.font.ae_regular)
        val tv = view.findViewById<TextView>(R.id.text)
        val name = view.findViewById<TextView>(R.id.name)
        tv.typeface = font
        name.typeface = font
        return ViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val name = filters[position].name
        val filterText = filters[position].filter
        val useRegex = filters[position].isRegex
        // The ?. calls leave a row unfilled rather than crash if the layout lacks that view.
        holder.view.findViewById<TextView>(R.id.name)?.text = name
        holder.view.findViewById<TextView>(R.id.text)?.text = filterText
        val sw = holder.view.findViewById<Switch>(R.id.switchUseRegex)
        sw?.isChecked = useRegex
    }

    override fun getItemCount() = filters.size
}
