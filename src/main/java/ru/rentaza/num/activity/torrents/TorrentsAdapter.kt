/*
 * Feeds a RecyclerView with torrent rows and lets remote-control keys reorder them. Each row is
 * bound from a Torrent with its name, source and date, its upload and download values with an
 * inline icon, its size, a bitrate line and a viewed marker. The date and the two count fields get
 * rounded colored backgrounds. Touch clicks, long clicks and the tracked confirm key go through
 * the lifecycle scope of the row's context to the constructor callbacks, then redraw that row.
 * Other keys may yield a new sort mode, and storing it in mFilterMode re-sorts the whole list
 * through sortTorrents.
 */
package ru.rentaza.num.activity.torrents

import android.text.Spannable
import android.text.SpannableString
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import kotlinx.coroutines.launch

import kotlin.properties.Delegates

import ru.rentaza.num.R
import ru.rentaza.num.app.toLocaleDateString
import ru.rentaza.num.databinding.TorrentItemClBinding
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.CImageSpan
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Sort
import ru.rentaza.num.utils.SpanFormat
import ru.rentaza.num.utils.Utils

/**
 * sortTorrents replaces torrents, so the positions passed to onClick always refer to the current
 * sorted order.
 */
class TorrentsAdapter(
    internal var torrents: List<Torrent>,
    internal val onClick: (Torrent, Int) -> Unit,
    internal val onLongClick: (Torrent) -> Unit
) : RecyclerView.Adapter<TorrentsAdapter.TorrentViewHolder>() {
    /**
     * Held only while the adapter is attached. It is used to scroll to the top after a sort key
     * and to find the focused row on confirm key up.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Starts from the stored "torrent_sort" preference, or 0 when that is missing, and does not
     * sort at construction. Only a later assignment of a different value calls sortTorrents, so
     * setting the same mode again does nothing.
     */
    private var mFilterMode by Delegates.observable(
        Prefs.appPrefs.getString("torrent_sort", "0")?.toInt() ?: 0
    ) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            // Выполнить действия при изменении значения mFilterMode
            sortTorrents(newValue)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Attaching to a second RecyclerView replaces the reference, and detaching from any of
        // them clears it.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TorrentViewHolder {
        val binding =
            TorrentItemClBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TorrentViewHolder(binding)
    }

    override fun onBindViewHolder(holder: TorrentViewHolder, position: Int) {
        holder.bind(torrents[position])
    }

    override fun getItemCount(): Int {
        return torrents.size
    }

    inner class TorrentViewHolder(private val binding: TorrentItemClBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Listeners are set once per holder and read the position when the event arrives, so they
         * stay correct after the holder is rebound to another torrent.
         */
        init {
            with(binding.root) {
                setOnClickListener { handleClick() }
                setOnLongClickListener {
                    handleLongClick()
                    // Returning true consumes the long click, so no ordinary click follows it.
                    true
                }
                setOnKeyListener { v, _, event -> handleKeyEvent(v, event) }
            }
        }

        fun bind(torrent: Torrent) {
            binding.apply {
                // Основные поля
                tvTorrName.text = torrent.name
                tvTorrSource.text = torrent.source

                // Дата
                tvTorrDate.apply {
                    text = torrent.date.toLocaleDateString()
                    // Закругленный стиль синего цвета
                    applyRoundedStyle(this, R.color.blue)
                }

                // With the icon, "%s " + upload gives the icon, a space and then the value. The
                // plain value is shown only when building the span throws.
                tvTorrUpload.apply {
                    // Иконка перед значением, без иконки - только значение
                    text =
                        createSpannedIcon(R.drawable.arrow_down_from_dotted_line)?.let { icon ->
                            SpanFormat.format(
                                "%s " + torrent.upload, icon
                            )
                        }
                            ?: torrent.upload
                    applyRoundedStyle(this, R.color.green)
                }

                tvTorrDownload.apply {
                    // Иконка перед значением, без иконки - только значение
                    text =
                        createSpannedIcon(R.drawable.arrow_up_to_dotted_line)?.let { icon ->
                            SpanFormat.format(
                                "%s " + torrent.download, icon
                            )
                        }
                            ?: torrent.download
                    applyRoundedStyle(this, R.color.red)
                }

                // Размер
                tvTorrSize.text = torrent.size

                // Битрейт
                tvBitrate.text = buildBitrateText(torrent)

                // Индикатор просмотра
                ivViewed.visibility =
                    if (Sort.getTimestamp(torrent) > 0L) View.VISIBLE else View.GONE
            }

        }

        /**
         * Reads the position inside the coroutine and checks it against the current indices,
         * because it can be NO_POSITION (-1) or stale after the list changed. Nothing runs if the
         * context is not a LifecycleOwner.
         */
        private fun handleClick() {
            (binding.root.context as? LifecycleOwner)?.lifecycleScope?.launch {
                val position = bindingAdapterPosition
                if (position in torrents.indices) {
                    onClick(torrents[position], position)
                    // Rebinds the row so that anything the callback changed, such as the viewed
                    // marker, is redrawn.
                    notifyItemChanged(position)
                }
            }
        }

        private fun handleLongClick() {
            (binding.root.context as? LifecycleOwner)?.lifecycleScope?.launch {
                val position = bindingAdapterPosition
                if (position in torrents.indices) {
                    onLongClick(torrents[position])
                    notifyItemChanged(position)
                }
            }
        }

        /**
         * Handles key presses in two phases: down events may change the sort mode or begin
         * tracking the confirm key, and the matching up event decides whether a short press
         * becomes a click.
         */
        private fun handleKeyEvent(view: View, event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Обработка фильтров и сортировки
                TorrentsKeyHandler.handleKey(event, mFilterMode)?.let { newMode ->
                    mFilterMode = newMode
                    // Only the sort and TV keys jump back to the first row; other mode changes
                    // keep the scroll position.
                    if (TorrentsKeyHandler.isSortButton(event) || TorrentsKeyHandler.isTvButton(event))
                        recyclerView?.scrollToPosition(0)
                }

                // Обработка подтверждения
                if (TorrentsKeyHandler.isConfirmButton(event)) {
                    // A down event with FLAG_LONG_PRESS clears the stored timestamp for this
                    // torrent's hash and redraws the row when Prefs.remTS reports a removal.
                    // performedLongPress then marks the press, so its up event is not taken as a
                    // click.
                    if ((event.flags and KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                        if (Prefs.remTS(torrents[bindingAdapterPosition].hash())) notifyItemChanged(
                            bindingAdapterPosition
                        )
                        view.keyDispatcherState.performedLongPress(event)
                    } else {
                        // The first down event starts tracking so that the matching up event can
                        // be recognised as a short press.
                        view.keyDispatcherState.startTracking(event, this)
                    }
                    // Confirm down events are consumed in both cases.
                    return true
                }
            } else if (event.action == KeyEvent.ACTION_UP && TorrentsKeyHandler.isConfirmButton(
                    event
                )
            ) {
                // handleUpEvent updates the event's tracking and canceled flags, which the next
                // check reads.
                view.keyDispatcherState.handleUpEvent(event)
                if (event.isTracking && !event.isCanceled) {
                    // A short confirm press clicks the focused view, and for a row that click
                    // reaches handleClick.
                    recyclerView?.findFocus()?.performClick()
                    return true
                }
            }
            // Unhandled keys, including keys that only changed the sort mode, are passed on.
            return false
        }

        /**
         * Builds a one-character string whose single space carries the drawable as a CImageSpan,
         * with bounds set to the drawable's intrinsic size.
         */
        private fun createSpannedIcon(drawableRes: Int): SpannableString? {
            return try {
                SpannableString(" ").apply {
                    val drawable =
                        AppCompatResources.getDrawable(binding.root.context, drawableRes)?.apply {
                            setBounds(
                                0, 0, intrinsicWidth, intrinsicHeight
                            )
                        }
                    // If the drawable cannot be loaded, no span is set and a bare space is
                    // returned rather than null. Null comes only from an exception.
                    drawable?.let {
                        setSpan(
                            CImageSpan(it), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

        private fun buildBitrateText(torrent: Torrent): String {
            // An infinite bitrate yields no bitrate text.
            val bitrateText = if (torrent.bitrate == Float.POSITIVE_INFINITY) {
                ""
            } else {
                binding.root.context.getString(R.string.info_bitrate, torrent.bitrate)
            }

            val codecsText = ""

            // Joins the non-empty parts with " | ". With codecsText empty, the result is the
            // bitrate string alone, or "" for an infinite bitrate.
            return listOfNotNull(
                bitrateText.takeIf { it.isNotEmpty() }, codecsText.takeIf { it.isNotEmpty() })
                .joinToString(" | ")
        }

        // Закругленный фон с заливкой и обводкой цвета colorRes
        private fun applyRoundedStyle(
            view: TextView, colorRes: Int, strokeAlpha: Int = 128 // 0-255
        ) {
            // Создаем ShapeAppearanceModel с закругленными углами
            val shapeAppearanceModel = ShapeAppearanceModel.builder()
                .setAllCorners(CornerFamily.ROUNDED, Utils.dp2px(view.context, 2.5f).toFloat())
                .build()

            // Создаем MaterialShapeDrawable с закругленным контуром
            val borderDrawable = MaterialShapeDrawable(shapeAppearanceModel).apply {
                // Устанавливаем цвет и прозрачность заливки
                fillColor = ContextCompat.getColorStateList(view.context, colorRes)
                    ?.withAlpha(220) // Цвет с прозрачностью заливки
                // Устанавливаем границу (stroke)
                setStroke(
                    2f, // Ширина границы
                    ContextCompat.getColorStateList(view.context, colorRes)
                        ?.withAlpha(strokeAlpha) // Цвет границы с прозрачностью
                )
            }

            // Устанавливаем созданный фон для TextView
            view.background = borderDrawable

            // Устанавливаем цвет текста
            view.setTextColor(ContextCompat.getColor(view.context, R.color.actions))
        }
    }

    /**
     * Orders the list by the given mode with Sort.sort, then passes the result through
     * Sort.viewedUp. The whole list is redrawn because every position may have moved.
     */
    internal fun sortTorrents(mode: Int) {
        torrents = Sort.sort(torrents, mode)
        torrents = Sort.viewedUp(torrents)
        notifyDataSetChanged()
    }
}
