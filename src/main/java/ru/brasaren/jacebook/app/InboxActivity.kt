/*
 * Shows the user's conversation list: each refresh shows the progress bar, loads conversations
 * from NativeApi on a background thread, then posts the list, the empty-state text or an error
 * toast back to the UI thread. Tapping a row opens ConversationActivity with that conversation's
 * id and title, and a toolbar menu item opens NewMessageActivity. Loads are started on creation,
 * on every resume and by the swipe-to-refresh gesture.
 */
package ru.brasaren.jacebook.app

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class InboxActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var emptyState: TextView
    /**
     * Built on first access, which happens inside the background thread started by refresh.
     */
    private val api: NativeApi by lazy { NativeApi(this) }
    /**
     * The function reference routes each tapped row's ConversationSummary to openConversation.
     */
    private val adapter = ConversationAdapter(::openConversation)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        list = findViewById(R.id.conversations_list)
        emptyState = findViewById(R.id.empty_state)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.inbox_title)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        swipeRefresh.setColorSchemeResources(R.color.jacebook_blue, R.color.jacebook_blue_dark)
        // The swipe spinner is switched off again in the finally block of refresh.
        swipeRefresh.setOnRefreshListener { refresh() }
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The MENU_NEW_MESSAGE id is what onOptionsItemSelected matches to recognise this action.
        menu.add(Menu.NONE, MENU_NEW_MESSAGE, Menu.NONE, getString(R.string.menu_new_message))
            .setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_NEW_MESSAGE -> {
                startActivity(Intent(this, NewMessageActivity::class.java))
                true
            }
            // The toolbar up arrow enabled in onCreate just closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen; on first start this runs right after the load
        // begun in onCreate.
        refresh()
    }

    private fun refresh() {
        showLoading(true)
        // The network call runs off the main thread, so every view change below is posted with
        // runOnUiThread.
        Thread {
            try {
                val conversations = api.getConversations()
                runOnUiThread {
                    adapter.submit(conversations)
                    // An empty result shows the empty-state text and a non-empty one hides it.
                    emptyState.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE
                    emptyState.text = getString(R.string.empty_messages)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Posted after the success or error block has been queued, so the spinners hide
                // only after that update has run, whether the load succeeded or failed.
                runOnUiThread {
                    showLoading(false)
                    swipeRefresh.isRefreshing = false
                }
            }
        }.start()
    }

    private fun openConversation(item: ConversationSummary) {
        startActivity(
            Intent(this, ConversationActivity::class.java)
                .putExtra(ConversationActivity.EXTRA_CONVERSATION_ID, item.id)
                .putExtra(ConversationActivity.EXTRA_CONVERSATION_TITLE, item.displayName)
        )
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private const val MENU_NEW_MESSAGE = 1
    }
}
