/*
 * Shows the user's friends in a list and, when one is tapped, creates a conversation with that
 * friend and opens it. onCreate wires up the toolbar and list, then starts loading friends. Both
 * the friend load and the conversation creation call NativeApi on a new background thread, then
 * use runOnUiThread to touch views. The progress bar is shown before each call and hidden on
 * failure, where a toast reports the error.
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

class NewMessageActivity : AppCompatActivity() {
    /**
     * Built lazily on first access, which happens on a background thread in loadFriends.
     */
    private val api by lazy { NativeApi(this) }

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
        supportActionBar?.title = getString(R.string.new_message_title)

        // A tap on a row starts a conversation with that user.
        adapter = UserListAdapter { user -> startConversationWith(user) }
        friendList.layoutManager = LinearLayoutManager(this)
        friendList.adapter = adapter

        loadFriends()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply closes this screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun loadFriends() {
        progressBar.visibility = View.VISIBLE
        Thread {
            try {
                val data = api.getFriends()
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    adapter.submit(data.friends)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "Could not load friends.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun startConversationWith(user: NativeUser) {
        progressBar.visibility = View.VISIBLE
        Thread {
            try {
                // Passes only the chosen user's id and gets back the new conversation's id.
                val conversationId = api.createConversation(listOf(user.id))
                runOnUiThread {
                    val intent = Intent(this, ConversationActivity::class.java)
                        .putExtra(ConversationActivity.EXTRA_CONVERSATION_ID, conversationId)
                        .putExtra(ConversationActivity.EXTRA_CONVERSATION_TITLE, user.displayName)
                    startActivity(intent)
                    // Finishing removes this picker, so Back from the conversation skips it; the
                    // progress bar is therefore never hidden on success.
                    finish()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "Could not create conversation.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
