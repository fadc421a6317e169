package ru.brasaren.jacebook.app

import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ProfileActivity : AppCompatActivity() {
    /**
     * Created on first use, which is inside the worker thread started by loadProfile; the same
     * instance then serves every later request from this screen.
     */
    private val api by lazy { NativeApi(this) }
    /**
     * A missing extra becomes an empty string rather than null, so getProfile always receives a
     * non-null value.
     */
    private val username by lazy { intent.getStringExtra(EXTRA_USERNAME).orEmpty() }

    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var content: View
    private lateinit var banner: FrameLayout
    private lateinit var displayName: TextView
    private lateinit var usernameText: TextView
    private lateinit var bio: TextView
    private lateinit var info: TextView
    private lateinit var actionButton: Button
    private lateinit var pokeButton: Button
    private lateinit var messageButton: Button
    private lateinit var wallTitle: TextView
    private lateinit var postsContainer: LinearLayout
    private lateinit var emptyWall: TextView

    /**
     * Set by the loading thread once the profile arrives; startConversation reads it only for the
     * conversation title and falls back to an empty title while it is still null.
     */
    private var profile: UserProfile? = null

    companion object {
        const val EXTRA_USERNAME = "username"
    }

    /**
     * All views are looked up before loadProfile runs, because the lateinit fields are touched as
     * soon as loading starts and again when results come back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        errorText = findViewById(R.id.profile_error)
        content = findViewById(R.id.profile_content)
        banner = findViewById(R.id.profile_banner)
        displayName = findViewById(R.id.profile_display_name)
        usernameText = findViewById(R.id.profile_username)
        bio = findViewById(R.id.profile_bio)
        info = findViewById(R.id.profile_info)
        actionButton = findViewById(R.id.profile_action_button)
        pokeButton = findViewById(R.id.profile_poke_button)
        messageButton = findViewById(R.id.profile_message_button)
        wallTitle = findViewById(R.id.profile_wall_title)
        postsContainer = findViewById(R.id.profile_posts_container)
        emptyWall = findViewById(R.id.profile_empty_wall)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.profile_title)
        loadProfile()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in onCreate, closes this screen instead of navigating to
        // a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows only the spinner, then fetches the profile off the main thread; success hands the
     * result to bindProfile on the UI thread, and any exception leaves just the error text
     * visible.
     */
    private fun loadProfile() {
        progressBar.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        content.visibility = View.GONE
        Thread {
            try {
                val data = api.getProfile(username)
                profile = data
                runOnUiThread { bindProfile(data) }
            } catch (error: Exception) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    errorText.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Runs on the UI thread, fills the header, the friendship buttons and the wall from one
     * UserProfile; a repeat call rebuilds the wall rows instead of appending to them.
     */
    private fun bindProfile(data: UserProfile) {
        progressBar.visibility = View.GONE
        content.visibility = View.VISIBLE

        // Color.parseColor throws on an unrecognised colour string, so the exception is caught
        // here and the rest of the binding still runs.
        try {
            banner.setBackgroundColor(Color.parseColor(data.user.bannerColor))
        } catch (e: Exception) {
            // An unparsable banner colour keeps the default background
        }

        displayName.text = data.user.displayName
        usernameText.text = "@${data.user.username}"
        // The toolbar title starts as the generic profile title from onCreate and switches to the
        // user's display name once data arrives.
        supportActionBar?.title = data.user.displayName
        if (data.user.bio.isNotBlank()) {
            bio.text = data.user.bio
            bio.visibility = View.VISIBLE
        } else {
            bio.visibility = View.GONE
        }
        // Builds the info line from optional parts: status "Single" with no partner and 12 friends
        // gives "Single · 12 friends", and a partner name adds " with" plus the name after the
        // status.
        val infoParts = mutableListOf<String>()
        if (data.user.relationshipStatus.isNotBlank()) {
            var relationship = data.user.relationshipStatus
            if (data.user.relationshipPartnerName.isNotBlank()) {
                relationship += " with ${data.user.relationshipPartnerName}"
            }
            infoParts.add(relationship)
        }
        infoParts.add("${data.friendCount} friends")
        info.text = infoParts.joinToString(" · ")
        info.visibility = View.VISIBLE
        // Tapping the info line opens that user's friend list, titled with their display name.
        info.setOnClickListener {
            startActivity(
                Intent(this, UserFriendsActivity::class.java)
                    .putExtra(UserFriendsActivity.EXTRA_USERNAME, data.user.username)
                    .putExtra(UserFriendsActivity.EXTRA_TITLE, "${data.user.displayName}'s friends")
            )
        }

        // On the viewer's own profile none of the friendship buttons are touched, so they keep
        // whatever visibility the layout gives them.
        if (!data.isOwnProfile) {
            actionButton.visibility = View.VISIBLE
            // Any status other than the three listed, including an empty one, is treated as "not
            // friends" and offers Add Friend.
            when (data.friendStatus) {
                "pending_sent" -> {
                    actionButton.text = "Request Sent"
                    actionButton.isEnabled = false
                }
                "pending_received" -> {
                    actionButton.text = "Accept Request"
                    // Accepting is not done from here; the button only points the user to the
                    // Friends tab.
                    actionButton.setOnClickListener {
                        Toast.makeText(this, "Open Friends tab to accept.", Toast.LENGTH_SHORT).show()
                    }
                }
                "friends" -> {
                    actionButton.text = "Unfriend"
                    actionButton.setOnClickListener { performUnfriend(data.user.id) }
                    // Poke and Message appear only for friends, and performUnfriend hides them
                    // again.
                    pokeButton.visibility = View.VISIBLE
                    pokeButton.setOnClickListener { performPoke(data.user.id) }
                    messageButton.visibility = View.VISIBLE
                    messageButton.setOnClickListener { startConversation(data.user.id) }
                }
                else -> {
                    actionButton.text = "Add Friend"
                    actionButton.setOnClickListener { performAddFriend(data.user.id) }
                }
            }
        }

        // The count shows loaded posts only, with "+" when more exist: 10 posts and hasMorePosts
        // true gives "Wall (10+)".
        wallTitle.text = "Wall (${data.posts.size}${if (data.hasMorePosts) "+" else ""})"
        postsContainer.removeAllViews()
        if (data.posts.isEmpty()) {
            emptyWall.visibility = View.VISIBLE
        } else {
            emptyWall.visibility = View.GONE
            data.posts.forEach { post ->
                val row = layoutInflater.inflate(R.layout.row_feed_story, postsContainer, false)
                row.findViewById<TextView>(R.id.story_title).text = post.authorName
                row.findViewById<TextView>(R.id.story_subtitle).text = "@${post.authorUsername}"
                row.findViewById<TextView>(R.id.story_body).text =
                    post.body.ifBlank { if (post.imageUrl.isNotBlank()) "Photo post" else "" }
                row.findViewById<TextView>(R.id.story_meta).text =
                    "${post.likeCount} likes · ${post.commentCount} comments"
                // Each row opens that post by its id.
                row.setOnClickListener {
                    startActivity(
                        Intent(this, PostActivity::class.java)
                            .putExtra(PostActivity.EXTRA_POST_ID, post.id)
                    )
                }
                postsContainer.addView(row)
            }
        }
    }

    /**
     * The button is disabled before the request so repeated taps send nothing extra; on success it
     * stays disabled and only its text changes.
     */
    private fun performAddFriend(userId: Long) {
        actionButton.isEnabled = false
        Thread {
            try {
                api.sendFriendRequest(userId)
                runOnUiThread {
                    actionButton.text = "Request Sent"
                }
            } catch (error: Exception) {
                runOnUiThread {
                    actionButton.isEnabled = true
                    Toast.makeText(this, "Could not send request.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * On success the button is re-enabled and rewired to send a friend request, so the screen
     * reaches the not-friends state without reloading the profile.
     */
    private fun performUnfriend(userId: Long) {
        actionButton.isEnabled = false
        Thread {
            try {
                api.unfriend(userId)
                runOnUiThread {
                    actionButton.text = "Add Friend"
                    actionButton.isEnabled = true
                    // The new listener replaces the unfriend listener set in bindProfile.
                    actionButton.setOnClickListener { performAddFriend(userId) }
                    pokeButton.visibility = View.GONE
                    messageButton.visibility = View.GONE
                }
            } catch (error: Exception) {
                runOnUiThread {
                    actionButton.isEnabled = true
                    Toast.makeText(this, "Could not unfriend.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * The poke button stays disabled after a successful poke, so each profile visit allows at most
     * one poke that succeeds.
     */
    private fun performPoke(userId: Long) {
        pokeButton.isEnabled = false
        Thread {
            try {
                api.sendPoke(userId)
                runOnUiThread {
                    pokeButton.text = "Poked!"
                }
            } catch (error: Exception) {
                runOnUiThread {
                    pokeButton.isEnabled = true
                    Toast.makeText(this, "Could not poke.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Creates a conversation with just this user on a worker thread, then opens it on the UI
     * thread; the button is re-enabled on both success and failure.
     */
    private fun startConversation(userId: Long) {
        messageButton.isEnabled = false
        Thread {
            try {
                val conversationId = api.createConversation(listOf(userId))
                runOnUiThread {
                    messageButton.isEnabled = true
                    startActivity(
                        Intent(this, ConversationActivity::class.java)
                            .putExtra(ConversationActivity.EXTRA_CONVERSATION_ID, conversationId)
                            .putExtra(ConversationActivity.EXTRA_CONVERSATION_TITLE, profile?.user?.displayName ?: "")
                    )
                }
            } catch (error: Exception) {
                runOnUiThread {
                    messageButton.isEnabled = true
                    Toast.makeText(this, "Could not start conversation.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
