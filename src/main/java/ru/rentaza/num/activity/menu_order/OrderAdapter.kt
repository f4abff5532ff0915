/*
 * Shows a reorderable list of Order entries, each row with a localized title, up and down arrows
 * and a visibility switch. setList loads the adapter's own copies sorted by their order field, so
 * later edits never touch the caller's objects. The arrows call moveItem, which shifts the item,
 * renumbers every order field to its new index and notifies the RecyclerView. Both a move and a
 * switch toggle pass a fresh snapshot of the whole list to the listener set with
 * setOnOrderChangedListener.
 */
package ru.rentaza.num.activity.menu_order

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections

import ru.rentaza.num.R
import ru.rentaza.num.activity.collections.Order
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Prefs

class OrderAdapter() : RecyclerView.Adapter<OrderAdapter.ViewHolder>() {
    private var orders = mutableListOf<Order>()
    private var onOrderChangedListener: ((List<Order>) -> Unit)? = null

    /**
     * Titles are resolved once, when the adapter is built, so the "4K|AnimeTV" label keeps
     * whatever Prefs.isTMDBSource() returned at that moment; an Order name missing from this map
     * binds a null title.
     */
    private val ordersTitle = mapOf(
        "MyChoice" to App.context.getString(R.string.filter),
        "Movies" to App.context.getString(R.string.releases_movies),
        "Serials" to App.context.getString(R.string.releases_tvs),
        "Cartoons" to App.context.getString(R.string.cartoons),
        "CartoonsTV" to App.context.getString(R.string.cartoonstv),
        "Anime" to App.context.getString(R.string.anime),
        "Top" to App.context.getString(R.string.top_rated),
        "4K|AnimeTV" to if (Prefs.isTMDBSource())
            App.context.getString(R.string.animetv)
        else
            App.context.getString(R.string.releases_uhd),
        "Favorite" to App.context.getString(R.string.favorite),
        "History" to App.context.getString(R.string.history)
    )

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        // One tint list is shared by both arrows so they take the same state colors.
        val colorStateList = ContextCompat.getColorStateList(v.context, R.color.action_text)
        val textView: TextView = v.findViewById(R.id.text)
        val btnUp: ImageButton = v.findViewById<ImageButton>(R.id.btn_up).apply {
            setImageResource(R.drawable.ic_arrow_up)
            imageTintList = colorStateList
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        val btnDown: ImageButton = v.findViewById<ImageButton>(R.id.btn_down).apply {
            setImageResource(R.drawable.ic_arrow_down)
            imageTintList = colorStateList
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        val switchVisible: Switch = v.findViewById(R.id.switchVisible)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.menu_order_item, parent, false).apply {
                background = ResourcesCompat.getDrawable(
                    parent.resources,
                    R.drawable.torrent_bg,
                    null
                )
            }
        val customFont = ResourcesCompat.getFont(parent.context, R.font.ae_regular)
        return ViewHolder(view).apply { textView.typeface = customFont }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = orders[position]
        holder.textView.text = ordersTitle[order.name]
        // The first row hides its up arrow and the last row hides its down arrow; INVISIBLE rather
        // than GONE keeps the space, so the row layout stays the same.
        holder.btnUp.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        holder.btnDown.visibility = if (position == orders.lastIndex) View.INVISIBLE else View.VISIBLE
        holder.btnUp.setOnClickListener {
            if (position > 0) {
                moveItem(position, position - 1)
            }
        }
        holder.btnDown.setOnClickListener {
            if (position < orders.size - 1) {
                moveItem(position, position + 1)
            }
        }
        // The old listener is cleared first so that setting isChecked to the bound value does not
        // report a change through the previous row's listener.
        holder.switchVisible.setOnCheckedChangeListener(null)
        holder.switchVisible.isChecked = order.visible
        holder.switchVisible.setOnCheckedChangeListener { _, isChecked ->
            orders[position].visible = isChecked
            onOrderChangedListener?.invoke(orders.toList())
        }
    }

    override fun getItemCount(): Int = orders.size

    override fun getItemId(position: Int): Long = orders[position].hashCode().toLong()

    fun setList(orders: List<Order>) {
        // Example: input with order values 2, 0, 1 is shown as the items with 0, 1, 2; the full
        // rebind redraws every row.
        this.orders = orders.map { it.copy() } // Создаем новые объекты вместо изменения существующих
            .sortedBy { it.order } // Сортируем по полю order
            .toMutableList()
        notifyDataSetChanged()
    }

    fun setOnOrderChangedListener(listener: (List<Order>) -> Unit) {
        onOrderChangedListener = listener
    }

    /**
     * The item travels one step at a time. Moving 3 to 1 swaps (3,2) and then (2,1), so the rows
     * in between each shift down by one.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(orders, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(orders, i, i - 1)
            }
        }
        // After renumbering, each order field equals the item's index, so a later setList keeps
        // this sequence.
        orders.forEachIndexed { index, order -> order.order = index } // Обновляем поле order
        notifyItemMoved(fromPosition, toPosition)
        // The snapshot means the receiver cannot change the adapter's list by editing what it
        // gets.
        onOrderChangedListener?.invoke(orders.toList()) // Возвращаем копию списка
    }

    // Каждая позиция получает свой тип, чтобы перемещённые элементы заново привязывались
    override fun getItemViewType(position: Int): Int = position
}
