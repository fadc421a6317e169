/*
 * Binds feed stories into rows and routes row taps to three callbacks supplied by the caller. The
 * title opens the author's profile, the whole row opens the story's target, and the like button
 * hands the story and its current position to onLike. The caller can then patch a single row
 * through updateItem without resubmitting the list.
 */
package ru.brasaren.jacebook.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class FeedAdapter(
    private val onOpenTarget: (String) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val onLike: (FeedStory, Int) -> Unit,
) : RecyclerView.Adapter<FeedAdapter.ViewHolder>() {
    private var items: List<FeedStory> = emptyList()

    fun submit(items: List<FeedStory>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Replaces one story and redraws only that row. Positions outside the list, such as 5 in a
     * three-item list or -1, are ignored.
     */
    fun updateItem(position: Int, story: FeedStory) {
        if (position in items.indices) {
            items = items.toMutableList().apply { set(position, story) }
            notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_feed_story, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], onOpenTarget, onOpenProfile, onLike)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.story_title)
        private val subtitle: TextView = view.findViewById(R.id.story_subtitle)
        private val body: TextView = view.findViewById(R.id.story_body)
        private val meta: TextView = view.findViewById(R.id.story_meta)
        private val likeButton: TextView = view.findViewById(R.id.story_like_button)

        fun bind(
            item: FeedStory,
            onOpenTarget: (String) -> Unit,
            onOpenProfile: (String) -> Unit,
            onLike: (FeedStory, Int) -> Unit,
        ) {
            title.text = item.title
            subtitle.text = item.subtitle
            // Falls back to the meta text when the body is blank.
            body.text = item.body.ifBlank { item.meta }
            meta.text = "${item.likeCount} likes · ${item.commentCount} comments"

            // Only posts with a positive id can be liked; other types hide the button.
            if (item.type == "post" && item.postId > 0) {
                likeButton.visibility = View.VISIBLE
                likeButton.text = if (item.likedByMe) "Unlike" else "Like"
                likeButton.setTextColor(
                    if (item.likedByMe) 0xFF3B5998.toInt() else 0xFF606770.toInt(),
                )
                likeButton.setOnClickListener {
                    // The position is read at tap time, not bind time, so it stays correct after
                    // inserts or removals. It can be NO_POSITION, which updateItem's range check
                    // drops if it is passed there.
                    onLike(item, bindingAdapterPosition)
                }
            } else {
                likeButton.visibility = View.GONE
            }

            // These listeners are reset on every bind, so a recycled view never calls back with a
            // previous story. Taps on a title with no username do nothing.
            title.setOnClickListener {
                if (item.authorUsername.isNotBlank()) {
                    onOpenProfile(item.authorUsername)
                }
            }
            itemView.setOnClickListener {
                item.targetUrl?.takeIf { url -> url.isNotBlank() }?.let(onOpenTarget)
            }
        }
    }
}
