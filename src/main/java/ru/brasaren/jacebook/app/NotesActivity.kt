/*
 * Shows a scrollable list of notes and lets the user like or unlike each one. Notes are loaded by
 * `refresh`, which runs on create, on every resume and on swipe-to-refresh. Each `api` call runs
 * on a new background thread, and every view change is posted back with `runOnUiThread`. The inner
 * `NotesAdapter` holds a read-only list that is either replaced whole by `submit` or copied with
 * one changed row by `updateItem`. A tap on a row's like button calls `onLikeNote` with that note
 * and its adapter position, and the row is redrawn from the values the call returns.
 */
package ru.brasaren.jacebook.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class NotesActivity : AppCompatActivity() {

    /**
     * Lazy, so `NativeApi` is built on the first `refresh`, once the activity exists as a context.
     */
    private val api by lazy { NativeApi(this) }
    /**
     * An inner class, so each row's like button can call this activity's `onLikeNote`.
     */
    private val adapter = NotesAdapter()

    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var emptyState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)

        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        list = findViewById(R.id.notes_list)
        emptyState = findViewById(R.id.empty_state)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.notes_title)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        swipeRefresh.setColorSchemeResources(R.color.jacebook_blue, R.color.jacebook_blue_dark)
        swipeRefresh.setOnRefreshListener { refresh() }
        refresh()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow simply finishes this activity.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the activity returns to the foreground, so likes changed elsewhere show
        // up.
        refresh()
    }

    /**
     * The progress bar is shown before the thread starts. The `finally` block hides both the bar
     * and the swipe indicator after success and after failure.
     */
    private fun refresh() {
        showLoading(true)
        Thread {
            try {
                val notes = api.getNotes()
                runOnUiThread {
                    adapter.submit(notes)
                    emptyState.visibility = if (notes.isEmpty()) View.VISIBLE else View.GONE
                    // The empty-state view is visible only when the call returned zero notes.
                    emptyState.text = getString(R.string.empty_notes)
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    // Any exception gives the same short toast, and the list keeps what it showed
                    // before.
                    Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show()
                }
            } finally {
                runOnUiThread {
                    showLoading(false)
                    swipeRefresh.isRefreshing = false
                }
            }
        }.start()
    }

    /**
     * Nothing changes on screen until `likeNote` returns. The row is then replaced by a copy of
     * `note` carrying the returned `likeCount` and `liked` values.
     */
    private fun onLikeNote(note: NoteItem, position: Int) {
        Thread {
            try {
                val result = api.likeNote(note.id)
                runOnUiThread {
                    // `updateItem` checks only that `position` is in range, not that it still
                    // holds the same note.
                    adapter.updateItem(position, note.copy(likeCount = result.likeCount, likedByMe = result.liked))
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    inner class NotesAdapter : RecyclerView.Adapter<NotesAdapter.ViewHolder>() {
        /**
         * Replaced as a whole and never changed in place, so the list passed to `submit` is left
         * untouched.
         */
        private var items: List<NoteItem> = emptyList()

        fun submit(items: List<NoteItem>) {
            this.items = items
            notifyDataSetChanged()
        }

        fun updateItem(position: Int, item: NoteItem) {
            // Positions out of range are ignored. This includes -1, which `bindingAdapterPosition`
            // returns for a holder that is no longer bound.
            if (position in items.indices) {
                val mutable = items.toMutableList()
                mutable[position] = item
                items = mutable
                notifyItemChanged(position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_note, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val title: TextView = view.findViewById(R.id.note_title)
            private val preview: TextView = view.findViewById(R.id.note_preview)
            private val meta: TextView = view.findViewById(R.id.note_meta)
            private val likeButton: TextView = view.findViewById(R.id.note_like_button)

            fun bind(item: NoteItem) {
                title.text = item.title
                preview.text = item.body
                // For example, `likeCount` 3 and `commentCount` 1 give "3 likes · 1 comments".
                meta.text = "${item.likeCount} likes · ${item.commentCount} comments"
                likeButton.text = if (item.likedByMe) "Unlike" else "Like"
                // Two fixed ARGB colours, one for liked and one for not liked. `toInt` is needed
                // because `setTextColor` takes an Int.
                likeButton.setTextColor(if (item.likedByMe) 0xFF3B5998.toInt() else 0xFF606770.toInt())
                // The position is read when the button is clicked, not when the row is bound, so
                // it follows later moves of the row.
                likeButton.setOnClickListener { onLikeNote(item, bindingAdapterPosition) }
            }
        }
    }
}
