/*
 * Runs the app's entry screen. onCreate shows the sign-in form, or, when the preferences already
 * hold a session cookie, switches to home and starts notification polling; onResume then reloads
 * the feed on every return while signed in. Sign-in, feed loading and likes each run a blocking
 * NativeApi call on a new thread and hand the result back through runOnUiThread. The options menu
 * is built from homeDestinations, whose list order fixes each item's id.
 */
package ru.brasaren.jacebook.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The start: the sign-in form, or the home with the feed once a session is stored. The home's
 * toolbar menu opens the other screens.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Lazy because the activity has no usable context until it is attached; NativeApi reads the
     * same "jacebook_android" preferences file as the field below.
     */
    private val api by lazy { NativeApi(this) }
    private val preferences by lazy { getSharedPreferences("jacebook_android", MODE_PRIVATE) }
    /**
     * Built at construction; its callbacks are method references that only run later on taps,
     * after the views exist.
     */
    private val feedAdapter = FeedAdapter(::openTarget, ::openProfile, ::likeStory)

    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var loginContainer: View
    private lateinit var serverInput: EditText
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var loginError: TextView
    private lateinit var homeContainer: View
    private lateinit var feedList: RecyclerView
    private lateinit var emptyState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        loginContainer = findViewById(R.id.login_container)
        serverInput = findViewById(R.id.login_server)
        usernameInput = findViewById(R.id.login_username)
        passwordInput = findViewById(R.id.login_password)
        loginButton = findViewById(R.id.login_button)
        loginError = findViewById(R.id.login_error)
        homeContainer = findViewById(R.id.home_container)
        feedList = findViewById(R.id.feed_list)
        emptyState = findViewById(R.id.empty_state)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.app_name)
        // Prefills the server field with the server stored by the last login, falling back to the
        // build's default.
        serverInput.setText(preferences.getString("base_url", null) ?: BuildConfig.DEFAULT_BASE_URL)
        loginButton.setOnClickListener { signIn() }
        feedList.layoutManager = LinearLayoutManager(this)
        feedList.adapter = feedAdapter

        // A stored cookie counts as signed in without asking the server; the feed itself is loaded
        // by onResume, which follows onCreate.
        if (isSignedIn()) {
            startNotifications()
            showHome()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isSignedIn()) {
            loadFeed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isSignedIn()) {
            // Item ids are the list index plus one, so the inbox gets id 1. Nothing is added while
            // signed out; showHome's invalidateOptionsMenu rebuilds the menu after sign-in.
            homeDestinations().forEachIndexed { index, (title, _) ->
                menu.add(Menu.NONE, index + 1, Menu.NONE, getString(title))
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Subtracts one to map back to the list, e.g. id 3 gives index 2, the events screen; ids
        // outside the list go to the default handling.
        val destination = homeDestinations().getOrNull(item.itemId - 1)
            ?: return super.onOptionsItemSelected(item)
        startActivity(destination.second)
        return true
    }

    /**
     * Rebuilt on every call, so the profile entry carries whatever username is stored at that
     * moment.
     */
    private fun homeDestinations(): List<Pair<Int, Intent>> = listOf(
        R.string.tile_inbox to Intent(this, InboxActivity::class.java),
        R.string.tile_alerts to Intent(this, NotificationsActivity::class.java),
        R.string.tile_events to Intent(this, EventsActivity::class.java),
        R.string.tile_notes to Intent(this, NotesActivity::class.java),
        R.string.tile_profile to Intent(this, ProfileActivity::class.java)
            .putExtra(ProfileActivity.EXTRA_USERNAME, preferences.getString("username", null).orEmpty()),
    )

    private fun isSignedIn() = !preferences.getString("session_cookie", null).isNullOrBlank()

    private fun signIn() {
        val server = serverInput.text.toString().trim()
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString()
        // The password is not trimmed, so its spaces are kept, but an all-blank password still
        // counts as blank.
        if (server.isBlank() || username.isBlank() || password.isBlank()) {
            showLoginError(R.string.login_error_blank)
            return
        }

        loginButton.isEnabled = false
        loginError.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        // An ApiException means the server answered with an error status and is shown as invalid
        // credentials; any other exception, such as a network failure, gets the generic error. The
        // finally block re-enables the button and hides the spinner in every case.
        Thread {
            try {
                api.login(server, username, password)
                // Runs only after login has stored the cookie, so startNotifications and loadFeed
                // already see the session.
                runOnUiThread {
                    startNotifications()
                    showHome()
                    loadFeed()
                }
            } catch (_: ApiException) {
                runOnUiThread { showLoginError(R.string.login_error_invalid) }
            } catch (_: Exception) {
                runOnUiThread { showLoginError(R.string.main_page_error) }
            } finally {
                runOnUiThread {
                    loginButton.isEnabled = true
                    progressBar.visibility = View.GONE
                }
            }
        }.start()
    }

    private fun showLoginError(message: Int) {
        loginError.text = getString(message)
        loginError.visibility = View.VISIBLE
    }

    private fun showHome() {
        loginContainer.visibility = View.GONE
        homeContainer.visibility = View.VISIBLE
        invalidateOptionsMenu()
    }

    /**
     * Polls in the background from now on; the silent run records the counts to compare with.
     */
    private fun startNotifications() {
        NotificationScheduler.schedule(this)
        NotificationScheduler.syncOnce(this, silent = true)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions need no request. The answer is not awaited here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    private fun loadFeed() {
        progressBar.visibility = View.VISIBLE
        Thread {
            try {
                val stories = api.getFeed()
                runOnUiThread {
                    feedAdapter.submit(stories)
                    emptyState.visibility = if (stories.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show() }
            } finally {
                runOnUiThread { progressBar.visibility = View.GONE }
            }
        }.start()
    }

    /**
     * position is the adapter index captured at tap time. The row is replaced by a copy holding
     * the server's count and liked state, so it shows whatever the server decided, including an
     * unlike when the story was already liked.
     */
    private fun likeStory(story: FeedStory, position: Int) {
        Thread {
            try {
                val result = api.likePost(story.postId)
                runOnUiThread {
                    feedAdapter.updateItem(position, story.copy(likeCount = result.likeCount, likedByMe = result.liked))
                }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun openProfile(username: String) {
        startActivity(Intent(this, ProfileActivity::class.java).putExtra(ProfileActivity.EXTRA_USERNAME, username))
    }

    /**
     * Feed targets are server paths; they are resolved against the stored server before being
     * handed to whatever app handles ACTION_VIEW.
     */
    private fun openTarget(path: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.buildAbsoluteUrl(path))))
    }
}
