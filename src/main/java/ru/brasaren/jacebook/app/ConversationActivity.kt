/*
 * Shows one conversation: it loads messages, sends text and an optional picked image, pages in
 * earlier messages as the user scrolls up, and reloads when the event stream signals a change
 * while the screen is started. All network calls run on plain background threads, and every view
 * change is posted back with runOnUiThread. Several fields are shared across these paths.
 * hasOlderMessages and isLoadingOlder gate paging. pendingAttachment holds the picked image until
 * a send succeeds. hasLoadedConversation decides whether a failed reload shows an error.
 */
package ru.brasaren.jacebook.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ConversationActivity : AppCompatActivity() {

    private val api by lazy { NativeApi(this) }
    /**
     * Falls back to 0L when the extra is absent, and every request below uses this value.
     */
    private val conversationId by lazy { intent.getLongExtra(EXTRA_CONVERSATION_ID, 0L) }
    /**
     * Read once from the same preferences file that buildCookieHeader uses, then handed to the
     * adapter.
     */
    private val currentUserId by lazy {
        getSharedPreferences("jacebook_android", MODE_PRIVATE).getLong("user_id", 0L)
    }
    private lateinit var recyclerView: RecyclerView
    private lateinit var input: EditText
    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var attachmentButton: ImageButton
    private lateinit var sendButton: ImageButton
    private lateinit var composerBar: View
    private lateinit var inlineError: TextView
    private lateinit var attachmentLabel: TextView
    private lateinit var adapter: MessageAdapter
    /**
     * Set by the picker and cleared only after a successful send, so a failed send keeps the image
     * for another try.
     */
    private var pendingAttachment: Uri? = null
    private var eventStream: EventStream? = null
    private var hasOlderMessages = false
    /**
     * Stays true from the start of a page fetch until its finally block, so repeated scroll
     * callbacks cannot start a second fetch.
     */
    private var isLoadingOlder = false
    private var otherUserUsername = ""
    /**
     * Registered as a field initializer so registration happens before the activity is started.
     * GetContent delivers null on cancel, which clears any image picked earlier.
     */
    private val attachmentPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pendingAttachment = uri
        updateAttachmentLabel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        recyclerView = findViewById(R.id.messages_list)
        input = findViewById(R.id.message_input)
        attachmentButton = findViewById(R.id.attachment_button)
        sendButton = findViewById(R.id.send_button)
        composerBar = findViewById(R.id.composer_bar)
        inlineError = findViewById(R.id.inline_error)
        attachmentLabel = findViewById(R.id.attachment_label)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra(EXTRA_CONVERSATION_TITLE).orEmpty()

        adapter = MessageAdapter(
            currentUserId,
            ::buildCookieHeader,
            ::openAttachment,
        )
        // stackFromEnd anchors the content to the bottom, so a short conversation sits just above
        // the composer.
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.adapter = adapter
        attachmentButton.setOnClickListener { attachmentPicker.launch("image/*") }
        sendButton.setOnClickListener { sendMessage() }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // onScrolled also fires on layout passes, so this guard stops a fetch when there
                // are no older pages or one is already running.
                if (!hasOlderMessages || isLoadingOlder) {
                    return
                }
                val layoutManager = rv.layoutManager as? LinearLayoutManager ?: return
                // Fetch the previous page once the user nears the top of the list
                if (layoutManager.findFirstVisibleItemPosition() <= 2) {
                    loadOlderMessages()
                }
            }
        })
        applyWindowInsets()
        updateAttachmentLabel()
        // The first load passes true, so a failure here always shows the inline error.
        loadConversation(true)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so events arrive only while the screen is started. startEventStream
        // stops any earlier stream first.
        startEventStream()
    }

    override fun onStop() {
        eventStream?.stop()
        eventStream = null
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The profile item is added only once a username is known. loadConversation calls
        // invalidateOptionsMenu to rebuild the menu after it sets one.
        if (otherUserUsername.isNotBlank()) {
            menu.add(0, MENU_VIEW_PROFILE, 0, "View profile")
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            MENU_VIEW_PROFILE -> {
                startActivity(
                    Intent(this, ProfileActivity::class.java)
                        .putExtra(ProfileActivity.EXTRA_USERNAME, otherUserUsername)
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Used for stream-triggered reloads. After a successful load or send, hasLoadedConversation is
     * true, so showErrors is false and a failed background reload stays silent.
     */
    private fun loadConversation() {
        loadConversation(!hasLoadedConversation)
    }

    private fun loadConversation(showErrors: Boolean) {
        showLoading(true)
        // The finally block hides the spinner on both success and failure.
        Thread {
            try {
                val detail = api.getConversation(conversationId)
                runOnUiThread {
                    hasLoadedConversation = true
                    hasOlderMessages = detail.hasOlder
                    otherUserUsername = detail.conversation.otherUserUsername
                    inlineError.visibility = View.GONE
                    supportActionBar?.title = detail.conversation.displayName
                    invalidateOptionsMenu()
                    adapter.submit(detail.messages)
                    // Scrolls to the newest message. coerceAtLeast turns the -1 from an empty list
                    // into 0.
                    recyclerView.scrollToPosition((detail.messages.size - 1).coerceAtLeast(0))
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (showErrors) {
                        inlineError.text = getString(R.string.conversation_error_load)
                        inlineError.visibility = View.VISIBLE
                    }
                }
            } finally {
                runOnUiThread { showLoading(false) }
            }
        }.start()
    }

    private fun sendMessage() {
        val messageText = input.text.toString().trim()
        val attachment = pendingAttachment
        // Whitespace-only text with no attachment sends nothing. Otherwise the trimmed text is
        // sent, even if it is empty.
        if (messageText.isBlank() && attachment == null) {
            return
        }

        // The controls stay disabled for the whole request, which blocks a second tap from sending
        // twice. The finally block re-enables them whatever the outcome.
        input.isEnabled = false
        attachmentButton.isEnabled = false
        sendButton.isEnabled = false
        inlineError.visibility = View.GONE
        Thread {
            try {
                // The returned list replaces the adapter contents entirely, rather than appending
                // the new message.
                val refreshedConversation = api.sendMessage(conversationId, messageText, attachment)
                runOnUiThread {
                    hasLoadedConversation = true
                    input.setText("")
                    pendingAttachment = null
                    updateAttachmentLabel()
                    adapter.submit(refreshedConversation)
                    recyclerView.scrollToPosition((refreshedConversation.size - 1).coerceAtLeast(0))
                }
            } catch (error: ApiException) {
                runOnUiThread {
                    // Shows the server's message when it is non-blank, and the generic send error
                    // otherwise. This catch must stay ahead of the Exception catch.
                    inlineError.text = (error.message ?: "").ifBlank {
                        getString(R.string.conversation_error_send)
                    }
                    inlineError.visibility = View.VISIBLE
                }
            } catch (_: Exception) {
                runOnUiThread {
                    inlineError.text = getString(R.string.conversation_error_send)
                    inlineError.visibility = View.VISIBLE
                }
            } finally {
                runOnUiThread {
                    input.isEnabled = true
                    attachmentButton.isEnabled = true
                    sendButton.isEnabled = true
                }
            }
        }.start()
    }

    private fun loadOlderMessages() {
        // Paging is anchored on the id of the first displayed item. A non-positive id returns
        // before isLoadingOlder or the spinner is touched.
        val beforeId = adapter.getFirstItemId()
        if (beforeId <= 0L) {
            return
        }

        isLoadingOlder = true
        showLoading(true)
        Thread {
            try {
                // Destructures into the page of earlier messages and whether more remain beyond
                // it.
                val (olderMessages, hasMore) = api.getOlderMessages(conversationId, beforeId)
                runOnUiThread {
                    hasOlderMessages = hasMore
                    if (olderMessages.isNotEmpty()) {
                        // Prepended so earlier messages appear above the ones already shown.
                        adapter.prependItems(olderMessages)
                    }
                }
            } catch (_: Exception) {
            } finally {
                runOnUiThread {
                    isLoadingOlder = false
                    showLoading(false)
                }
            }
        }.start()
    }

    private fun startEventStream() {
        eventStream?.stop()
        // The cookie header is captured once here, so cookies stored later reach the stream only
        // on the next onStart. The refresh callback posts to the UI thread because
        // loadConversation touches views.
        eventStream = EventStream(
            url = api.buildAbsoluteUrl("/messages/$conversationId/events"),
            cookieHeader = buildCookieHeader(),
            onRefresh = {
                runOnUiThread { loadConversation() }
            }
        ).also { it.start() }
    }

    /**
     * Builds a Cookie header from the stored values and skips blank or missing ones. Example:
     * session "abc" and no csrf value give "session=abc". Both values give "session=abc;
     * csrf_token=xyz". Neither gives an empty string.
     */
    private fun buildCookieHeader(): String {
        val prefs = getSharedPreferences("jacebook_android", MODE_PRIVATE)
        return listOfNotNull(
            prefs.getString("session_cookie", null)?.takeIf { it.isNotBlank() }?.let { "session=$it" },
            prefs.getString("csrf_cookie", null)?.takeIf { it.isNotBlank() }?.let { "csrf_token=$it" }
        ).joinToString("; ")
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Set true by the first successful load or send, and read by the no-argument loadConversation.
     */
    private var hasLoadedConversation = false

    private fun applyWindowInsets() {
        val root = findViewById<View>(R.id.conversation_root)
        // Runs on every inset change, including the keyboard opening or closing.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            composerBar.setPadding(
                composerBar.paddingLeft,
                composerBar.paddingTop,
                composerBar.paddingRight,
                maxOf(12, imeBottom + 12 - systemBars.bottom)
            )
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                maxOf(composerBar.height + 24, imeBottom + 120)
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces a first dispatch so the padding is set before any inset change occurs.
        ViewCompat.requestApplyInsets(root)
    }

    private fun updateAttachmentLabel() {
        val uri = pendingAttachment
        if (uri == null) {
            attachmentLabel.visibility = View.GONE
            attachmentLabel.text = ""
            return
        }

        // Asks the content resolver for the display name. A null cursor, a missing column, no rows
        // or a blank name all fall through to the fallback string.
        val fileName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        }?.trim().orEmpty().ifBlank {
            getString(R.string.conversation_attachment_ready_fallback)
        }
        attachmentLabel.visibility = View.VISIBLE
        attachmentLabel.text = getString(R.string.conversation_attachment_ready, fileName)
    }

    private fun openAttachment(url: String) {
        // Server-relative attachment paths are made absolute and opened with ACTION_VIEW, so
        // whichever app handles the URL displays it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.buildAbsoluteUrl(url))))
    }

    companion object {
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val EXTRA_CONVERSATION_TITLE = "conversation_title"
        /**
         * Item id that onCreateOptionsMenu adds and onOptionsItemSelected matches.
         */
        private const val MENU_VIEW_PROFILE = 100
    }
}
