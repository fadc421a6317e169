/*
 * Renders a conversation's messages in a RecyclerView, picking an outgoing or incoming row layout
 * by comparing each message's senderId with currentUserId. The list is replaced by submit or
 * extended at the front by prependItems, and both redraw every row. Each ViewHolder binds the
 * body, timestamp and an optional attachment, loads images with the cookie header fetched at bind
 * time, and sends taps on any attachment to onOpenAttachment.
 */
package ru.brasaren.jacebook.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MessageAdapter(
    private val currentUserId: Long,
    private val cookieHeaderProvider: () -> String,
    private val onOpenAttachment: (String) -> Unit,
) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {
    /**
     * Always replaced with a new list, never changed in place.
     */
    private var items: List<MessageItem> = emptyList()

    fun submit(items: List<MessageItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun prependItems(older: List<MessageItem>) {
        // Existing rows move down by older.size; prepending 3 items to 10 puts the former first
        // row at position 3.
        items = older + items
        notifyDataSetChanged()
    }

    /**
     * An empty list yields 0L.
     */
    fun getFirstItemId(): Long = items.firstOrNull()?.id ?: 0L

    /**
     * Only a senderId equal to currentUserId counts as outgoing; every other sender is incoming.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position].senderId == currentUserId) VIEW_TYPE_OUTGOING else VIEW_TYPE_INCOMING

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view type picks the layout, so a recycled holder is only reused for rows of the same
        // direction.
        val layoutId = if (viewType == VIEW_TYPE_OUTGOING) {
            R.layout.row_message_out
        } else {
            R.layout.row_message_in
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view, cookieHeaderProvider, onOpenAttachment)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class ViewHolder(
        view: View,
        private val cookieHeaderProvider: () -> String,
        private val onOpenAttachment: (String) -> Unit,
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Typed nullable so a row layout without these views still binds; every use goes through
         * ?.
         */
        private val sender = view.findViewById<TextView?>(R.id.message_sender)
        private val body: TextView = view.findViewById(R.id.message_body)
        private val attachmentImage = view.findViewById<ImageView?>(R.id.message_attachment_image)
        private val attachmentLink = view.findViewById<TextView?>(R.id.message_attachment_link)
        private val meta: TextView = view.findViewById(R.id.message_meta)

        fun bind(item: MessageItem) {
            sender?.text = item.senderName
            // A blank body hides the text view, for example on an attachment-only message.
            body.visibility = if (item.body.isBlank()) View.GONE else View.VISIBLE
            body.text = item.body
            meta.text = item.createdAt
            // The blank-URL check comes first, so attachmentKind is ignored when there is no URL.
            when {
                item.attachmentUrl.isBlank() -> {
                    // Holders are recycled, so the previous row's image, link and click handler
                    // must be cleared.
                    attachmentImage?.setImageDrawable(null)
                    attachmentImage?.visibility = View.GONE
                    attachmentLink?.visibility = View.GONE
                    attachmentLink?.setOnClickListener(null)
                }
                item.attachmentKind == "image" -> {
                    // INVISIBLE keeps the image view's space in the layout while it is hidden; the
                    // link shows the name, or "Photo" when the name is blank.
                    attachmentImage?.visibility = View.INVISIBLE
                    attachmentImage?.setOnClickListener { onOpenAttachment(item.attachmentUrl) }
                    attachmentLink?.visibility = View.VISIBLE
                    attachmentLink?.text = item.attachmentName.ifBlank { "Photo" }
                    attachmentLink?.setOnClickListener { onOpenAttachment(item.attachmentUrl) }
                    attachmentLink?.paint?.isUnderlineText = true
                    attachmentImage?.let {
                        // The cookie header is fetched anew on each bind rather than stored in the
                        // holder.
                        AttachmentImageLoader.loadInto(it, item.attachmentUrl, cookieHeaderProvider())
                    }
                }
                else -> {
                    attachmentImage?.setImageDrawable(null)
                    attachmentImage?.visibility = View.GONE
                    attachmentLink?.visibility = View.VISIBLE
                    // With a blank name, kind "video" gives "Video" and any other kind gives
                    // "Attachment".
                    attachmentLink?.text = item.attachmentName.ifBlank {
                        if (item.attachmentKind == "video") "Video" else "Attachment"
                    }
                    attachmentLink?.setOnClickListener { onOpenAttachment(item.attachmentUrl) }
                    attachmentLink?.paint?.isUnderlineText = true
                }
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_INCOMING = 1
        private const val VIEW_TYPE_OUTGOING = 2
    }
}
