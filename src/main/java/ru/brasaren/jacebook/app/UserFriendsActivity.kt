/*
 * Shows the friends of the user named in the launch intent as a tappable list, and opens a profile
 * screen for whichever user is tapped. onCreate wires up the toolbar and the list, then calls
 * loadFriends. loadFriends fetches the friends on a plain background thread and hands the result
 * back to the main thread for the adapter. The progress bar is shown before the fetch and hidden
 * again on both success and failure.
 */
package ru.brasaren.jacebook.app

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class UserFriendsActivity : AppCompatActivity() {
    private val api by lazy { NativeApi(this) }
    /**
     * A missing extra becomes an empty string rather than null, so the fetch still runs.
     */
    private val username by lazy { intent.getStringExtra(EXTRA_USERNAME).orEmpty() }

    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var friendList: RecyclerView
    private lateinit var adapter: UserListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_message)

        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        friendList = findViewById(R.id.friend_list)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        // Each tap starts ProfileActivity and passes the tapped user's username under the same
        // EXTRA_USERNAME key this screen reads its own user from.
        adapter = UserListAdapter { user ->
            startActivity(
                Intent(this, ProfileActivity::class.java)
                    .putExtra(EXTRA_USERNAME, user.username),
            )
        }

        friendList.layoutManager = LinearLayoutManager(this)
        friendList.adapter = adapter

        loadFriends()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home, and it simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadFriends() {
        progressBar.visibility = View.VISIBLE
        // The network call stays off the main thread, and views are only touched inside
        // runOnUiThread, since Android allows view changes only from the main thread.
        Thread {
            try {
                val friends = api.getUserFriends(username)
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    adapter.submit(friends)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "Could not load friends.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    companion object {
        const val EXTRA_USERNAME = "username"
        const val EXTRA_TITLE = "title"
    }
}
