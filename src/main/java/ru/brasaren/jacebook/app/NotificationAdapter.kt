/*
 * Shows pokes and notifications in one list, with all pokes first and the notifications after
 * them. `submit` replaces both lists and redraws every row. A position below `pokes.size` selects
 * a poke, and any other position is offset into `notifications`. Clicks are passed to the two
 * callbacks given in the constructor: a notification's target string goes to `onOpenTarget` and an
 * unanswered poke goes to `onPokeBack`. One `ViewHolder` class and one row layout serve both kinds
 * of row.
 */
package ru.brasaren.jacebook.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class NotificationAdapter(
    private val onOpenTarget: (String) -> Unit,
    private val onPokeBack: (NativePokeItem) -> Unit,
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    private var notifications: List<NotificationItem> = emptyList()
    private var pokes: List<NativePokeItem> = emptyList()

    /**
     * `pokes` defaults to empty, so a caller with only notifications gets a plain notification
     * list.
     */
    fun submit(notifications: List<NotificationItem>, pokes: List<NativePokeItem> = emptyList()) {
        this.notifications = notifications
        this.pokes = pokes
        notifyDataSetChanged()
    }

    /**
     * For example, 2 pokes and 3 notifications give 5 rows.
     */
    override fun getItemCount(): Int = pokes.size + notifications.size

    // Pokes are listed before notifications.
    override fun getItemViewType(position: Int): Int {
        return if (position < pokes.size) VIEW_TYPE_POKE else VIEW_TYPE_NOTIFICATION
    }

    companion object {
        private const val VIEW_TYPE_NOTIFICATION = 0
        private const val VIEW_TYPE_POKE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Both view types inflate the same row layout.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < pokes.size) {
            holder.bindPoke(pokes[position], onPokeBack)
        } else {
            // With 2 pokes, position 3 binds `notifications[1]`.
            holder.bindNotification(notifications[position - pokes.size], onOpenTarget)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.notification_title)
        private val meta: TextView = view.findViewById(R.id.notification_meta)
        private val badge: TextView = view.findViewById(R.id.notification_badge)

        fun bindNotification(item: NotificationItem, onOpenTarget: (String) -> Unit) {
            title.text = item.message
            meta.text = item.createdAt
            // The badge appears only when `count` is above 1, though its text is set in every
            // case.
            badge.visibility = if (item.count > 1) View.VISIBLE else View.GONE
            badge.text = item.count.toString()
            itemView.setOnClickListener {
                // A blank or empty target makes the tap do nothing.
                item.targetUrl.takeIf { it.isNotBlank() }?.let(onOpenTarget)
            }
        }

        fun bindPoke(item: NativePokeItem, onPokeBack: (NativePokeItem) -> Unit) {
            title.text = "${item.fromName} poked you!"
            meta.text = item.createdAt
            // While a poke is unanswered, both the "<" badge and the whole row call `onPokeBack`.
            if (!item.responded) {
                badge.visibility = View.VISIBLE
                badge.text = "<"
                badge.setOnClickListener { onPokeBack(item) }
                itemView.setOnClickListener { onPokeBack(item) }
            } else {
                badge.visibility = View.GONE
                // Listeners are cleared because a recycled holder would otherwise keep the
                // listener from the poke it showed earlier.
                badge.setOnClickListener(null)
                itemView.setOnClickListener(null)
            }
        }
    }
}
