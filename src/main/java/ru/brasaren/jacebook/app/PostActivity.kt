/*
 * Shows one post and its comments, fetched by the id passed in the intent. Each network call runs
 * on a new background thread through NativeApi and hands its result back with runOnUiThread.
 * postDetail holds the last loaded post. Like and comment responses are merged into it with copy,
 * and only the affected views are redrawn. The Delete menu item depends on postDetail, so loadPost
 * calls invalidateOptionsMenu after binding to rebuild the menu. A confirmed delete ends the
 * activity with RESULT_OK.
 */
package ru.brasaren.jacebook.app

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class PostActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key whose value is read with getLongExtra, so callers must put a Long under
         * it.
         */
        const val EXTRA_POST_ID = "post_id"
        /**
         * Item id given to the Delete entry added in onCreateOptionsMenu and matched in
         * onOptionsItemSelected.
         */
        private const val MENU_DELETE = 100
    }

    private val api by lazy { NativeApi(this) }
    /**
     * Read once on first use. When the extra is absent, the value is 0L, and that 0 is passed
     * unchanged to every API call.
     */
    private val postId by lazy { intent.getLongExtra(EXTRA_POST_ID, 0L) }

    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var content: View
    private lateinit var author: TextView
    private lateinit var meta: TextView
    private lateinit var body: TextView
    private lateinit var stats: TextView
    private lateinit var likeButton: TextView
    private lateinit var commentsTitle: TextView
    private lateinit var commentsContainer: LinearLayout
    private lateinit var commentInput: EditText
    private lateinit var commentSubmit: Button

    /**
     * Assigned on worker threads and read on the UI thread. It stays null until the first
     * successful getPost, so like and comment results that arrive before then are dropped without
     * touching the UI.
     */
    private var postDetail: PostDetail? = null
    /**
     * Falls back to 0 when no user_id is stored, and that 0 is then compared with the post's
     * authorId.
     */
    private val currentUserId by lazy {
        getSharedPreferences("jacebook_android", MODE_PRIVATE)
            .getLong("user_id", 0)
    }

    /**
     * All views are looked up before loadPost runs, because its callbacks and the click listeners
     * write to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)

        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        errorText = findViewById(R.id.post_error)
        content = findViewById(R.id.post_content)
        author = findViewById(R.id.post_author)
        meta = findViewById(R.id.post_meta)
        body = findViewById(R.id.post_body)
        stats = findViewById(R.id.post_stats)
        likeButton = findViewById(R.id.post_like_button)
        commentsTitle = findViewById(R.id.post_comments_title)
        commentsContainer = findViewById(R.id.post_comments_container)
        commentInput = findViewById(R.id.post_comment_input)
        commentSubmit = findViewById(R.id.post_comment_submit)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.post_title)

        commentSubmit.setOnClickListener { submitComment() }

        loadPost()
    }

    /**
     * No Delete item is added while postDetail is null. For example, a post with authorId 7 viewed
     * by a user whose stored user_id is 7 gets the Delete entry.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        postDetail?.let { detail ->
            if (detail.post.authorId == currentUserId) {
                menu.add(0, MENU_DELETE, 0, "Delete")
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == MENU_DELETE) {
            confirmDelete()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The spinner stays visible and the content stays hidden until the worker reports back. Any
     * exception shows the error text, and this screen offers no retry.
     */
    private fun loadPost() {
        progressBar.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        content.visibility = View.GONE

        Thread {
            try {
                val detail = api.getPost(postId)
                // postDetail is set before the UI block posts invalidateOptionsMenu, so the
                // rebuilt menu can see the author id.
                postDetail = detail
                runOnUiThread {
                    bindPost(detail)
                    invalidateOptionsMenu()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    errorText.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun bindPost(detail: PostDetail) {
        progressBar.visibility = View.GONE
        errorText.visibility = View.GONE
        content.visibility = View.VISIBLE

        author.text = detail.post.authorName
        meta.text = "@${detail.post.authorUsername} · ${detail.post.createdAt}"
        // A blank body is replaced with a placeholder string instead of leaving an empty view.
        body.text = detail.post.body.ifBlank {
            getString(R.string.post_empty_body)
        }
        stats.text = getString(
            R.string.post_stats_format,
            detail.post.likeCount,
            detail.post.commentCount
        )

        likeButton.text = if (detail.post.likedByMe) "Unlike" else "Like"
        likeButton.setTextColor(
            if (detail.post.likedByMe) 0xFF3B5998.toInt() else 0xFF606770.toInt()
        )
        // Each bind sets a new listener, which replaces the previous one.
        likeButton.setOnClickListener { toggleLike() }

        commentsTitle.text = getString(
            R.string.post_comments_count,
            detail.comments.size
        )
        bindComments(detail.comments)
    }

    /**
     * The container is cleared first, so rebinding after a new comment does not duplicate rows.
     * Rows are inflated with attachToRoot false and then added, which keeps the container's layout
     * params.
     */
    private fun bindComments(comments: List<CommentItem>) {
        commentsContainer.removeAllViews()
        comments.forEach { comment ->
            val view = layoutInflater.inflate(
                R.layout.row_post_comment,
                commentsContainer,
                false
            )
            view.findViewById<TextView>(R.id.comment_author).text = comment.authorName
            view.findViewById<TextView>(R.id.comment_meta).text =
                "@${comment.authorUsername} · ${comment.createdAt}"
            view.findViewById<TextView>(R.id.comment_body).text = comment.body
            commentsContainer.addView(view)
        }
    }

    /**
     * The button is disabled while the request runs, so repeated taps cannot start overlapping
     * calls. The new state comes from the server result and is not flipped locally. For example,
     * likeCount 4 with likedByMe false, answered with liked true and count 5, shows "Unlike", the
     * highlight colour and 5 likes next to the existing comment count.
     */
    private fun toggleLike() {
        likeButton.isEnabled = false

        Thread {
            try {
                val result = api.likePost(postId)
                val current = postDetail ?: return@Thread
                val updated = current.copy(
                    post = current.post.copy(
                        likeCount = result.likeCount,
                        likedByMe = result.liked
                    )
                )
                postDetail = updated

                runOnUiThread {
                    likeButton.isEnabled = true
                    likeButton.text = if (result.liked) "Unlike" else "Like"
                    likeButton.setTextColor(
                        if (result.liked) 0xFF3B5998.toInt() else 0xFF606770.toInt()
                    )
                    stats.text = getString(
                        R.string.post_stats_format,
                        result.likeCount,
                        updated.post.commentCount
                    )
                }
            } catch (_: Exception) {
                runOnUiThread {
                    likeButton.isEnabled = true
                    Toast.makeText(this, "Could not toggle like.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Input is trimmed, and blank text returns before any request is made. The API returns the
     * whole comment list, so commentCount is set to its size and all rows are rebuilt. For
     * example, a post with 3 comments that gets back 4 items shows 4 in both the title and the
     * stats.
     */
    private fun submitComment() {
        val text = commentInput.text.toString().trim()
        if (text.isBlank()) return

        commentSubmit.isEnabled = false
        commentInput.isEnabled = false

        Thread {
            try {
                val comments = api.addComment(postId, text)
                val current = postDetail ?: return@Thread
                val updated = current.copy(
                    post = current.post.copy(commentCount = comments.size),
                    comments = comments
                )
                postDetail = updated

                runOnUiThread {
                    // The field is cleared only on success. After a failure the typed text stays
                    // for another try.
                    commentInput.setText("")
                    commentInput.isEnabled = true
                    commentSubmit.isEnabled = true
                    commentsTitle.text = getString(R.string.post_comments_count, comments.size)
                    stats.text = getString(
                        R.string.post_stats_format,
                        updated.post.likeCount,
                        comments.size
                    )
                    bindComments(comments)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    commentInput.isEnabled = true
                    commentSubmit.isEnabled = true
                    Toast.makeText(this, "Could not add comment.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Only the positive button goes on to performDelete. Cancel just dismisses the dialog.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("Delete Post")
            .setMessage("Are you sure you want to delete this post?")
            .setPositiveButton("Delete") { _, _ -> performDelete() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Success sets RESULT_OK before finishing so the calling screen can react. Failure hides the
     * spinner and shows a toast, and the activity stays open.
     */
    private fun performDelete() {
        progressBar.visibility = View.VISIBLE

        Thread {
            try {
                api.deletePost(postId)
                runOnUiThread {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "Could not delete post.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
