/*
 * Backs the inbox list. submit swaps in a whole new list and redraws every row. Each bind fills
 * one row's title, preview and unread badge, and wires the row's tap to the click callback given
 * at construction. No state is kept besides the current list.
 */
package ru.brasaren.jacebook.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Inbox rows: the conversation's name, its last message and, when there are any, the unread count.
 */
class ConversationAdapter(
    private val onClick: (ConversationSummary) -> Unit,
) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {
    private var items: List<ConversationSummary> = emptyList()

    /**
     * Replaces the list outright and redraws all rows; nothing is diffed, so callers pass the full
     * inbox every time.
     */
    fun submit(items: List<ConversationSummary>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_conversation, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], onClick)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.conversation_title)
        private val preview: TextView = view.findViewById(R.id.conversation_preview)
        private val badge: TextView = view.findViewById(R.id.conversation_badge)

        fun bind(item: ConversationSummary, onClick: (ConversationSummary) -> Unit) {
            title.text = item.displayName
            preview.text = item.lastMessage
            // The badge text is set even when the badge is hidden, so a recycled row never keeps
            // an older count; a count of 0 or less hides the badge.
            badge.visibility = if (item.unreadCount > 0) View.VISIBLE else View.GONE
            badge.text = item.unreadCount.toString()
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
