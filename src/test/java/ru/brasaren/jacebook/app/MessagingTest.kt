/*
 * Drives the inbox, the friend picker for a new message and a conversation screen under
 * Robolectric against a StandIn server, then checks the rows drawn, the Intents started and what
 * the server stored. Each test signs a seeded user in first, opens a screen through open, and
 * reads RecyclerView rows only after awaitUi has seen the expected state. Calls made through
 * server.otherUser act as a second account, so a test can read back what was stored and make
 * changes that an open screen has to pick up. The controller of the last screen opened is kept so
 * stop can pause and stop it before the server closes.
 */
package ru.brasaren.jacebook.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * A new test instance, and so a new server, is made for each test, so changes one test makes
     * do not carry into the next.
     */
    private val server = StandIn()
    /**
     * Holds only the controller opened last: when a test opens a second screen, stop reaches only
     * that one.
     */
    private var screen: ActivityController<*>? = null

    @After
    fun stop() {
        // The safe-call chain skips the screen when the test opened none through open, as in
        // aRestartedEventStreamHearsEachMessageOnce; the screen is paused and stopped before the
        // server is closed.
        screen?.pause()?.stop()
        server.close()
    }

    /**
     * A null intent gives Robolectric's default Intent; the controller is recorded for stop before
     * setup runs the activity through create, start and resume.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { screen = it }.setup().get()

    /**
     * The id travels as a Long extra named conversation_id, and the Intent is built with
     * server.app as its Context.
     */
    private fun conversation(id: Long) = open(
        ConversationActivity::class.java,
        Intent(server.app, ConversationActivity::class.java).putExtra("conversation_id", id),
    )

    private fun messages(activity: Activity) = activity.findViewById<RecyclerView>(R.id.messages_list)

    /**
     * Reads the body of every adapter position from 0 to itemCount-1 through row; the asserts on
     * first and last rely on the oldest message sitting at position 0.
     */
    private fun bodies(activity: Activity): List<String> {
        val list = messages(activity)
        return (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.message_body).text.toString() }
    }

    @Test
    fun inboxListsConversationsAndOpensThem() {
        // Alice's seed holds two conversations, and the first row is the one with Carol, whose
        // badge shows one unread message; clicking that row opens conversation 2.
        server.signIn("alice")
        val inbox = open(InboxActivity::class.java)
        val list = inbox.findViewById<RecyclerView>(R.id.conversations_list)
        // Rows are read only after the adapter reports both conversations.
        awaitUi { list.adapter!!.itemCount == 2 }

        val first = row(list, 0)
        assertEquals("Carol Cho", first.findViewById<TextView>(R.id.conversation_title).text.toString())
        assertEquals("Did you finish the book?", first.findViewById<TextView>(R.id.conversation_preview).text.toString())
        assertEquals("1", first.findViewById<TextView>(R.id.conversation_badge).text.toString())
        // Once rows are present, the empty-state view has to stay hidden.
        assertEquals(View.GONE, inbox.findViewById<View>(R.id.empty_state).visibility)

        first.performClick()
        // nextStartedActivity pops the Intent Robolectric recorded for the click; no activity
        // actually launches.
        val opened = shadowOf(inbox).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, opened.component!!.className)
        assertEquals(2L, opened.getLongExtra("conversation_id", 0))

        // The menu item is picked by its visible title, so a change to that title also has to be
        // made here.
        clickMenu(inbox, "New message")
        assertEquals(NewMessageActivity::class.java.name, shadowOf(inbox).nextStartedActivity.component!!.className)
    }

    @Test
    fun inboxWithoutConversationsShowsTheEmptyState() {
        // Dave has no conversations in the seed, so the empty state appears with the
        // empty_messages text.
        server.signIn("dave")
        val inbox = open(InboxActivity::class.java)
        val empty = inbox.findViewById<TextView>(R.id.empty_state)
        awaitUi { empty.visibility == View.VISIBLE }
        assertEquals(inbox.getString(R.string.empty_messages), empty.text.toString())
    }

    @Test
    fun newMessageReusesOrCreatesTheConversationWithAFriend() {
        // Bob's friend list holds Alice, with whom the seed already has conversation 1, and Carol,
        // with whom it has none.
        server.signIn("bob")
        val picker = open(NewMessageActivity::class.java)
        val friends = picker.findViewById<RecyclerView>(R.id.friend_list)
        awaitUi { friends.adapter!!.itemCount == 2 }

        row(friends, 0).performClick() // alice: the conversation the seed holds
        // The picker finishes after starting the conversation, so the started Intent is read only
        // once isFinishing is true.
        awaitUi { picker.isFinishing }
        assertEquals(1L, shadowOf(picker).nextStartedActivity.getLongExtra("conversation_id", 0))

        // A second picker is opened from scratch, and the controller field now points to this one.
        val again = open(NewMessageActivity::class.java)
        val list = again.findViewById<RecyclerView>(R.id.friend_list)
        awaitUi { list.adapter!!.itemCount == 2 }
        assertEquals("@carol", row(list, 1).findViewById<TextView>(R.id.user_username).text.toString())
        row(list, 1).performClick()
        awaitUi { again.isFinishing }
        val opened = shadowOf(again).nextStartedActivity
        // A newly made conversation gets id 3, after the seeded 1 and 2; the title extra carries
        // Carol's display name.
        assertEquals(3L, opened.getLongExtra("conversation_id", 0))
        assertEquals("Carol Cho", opened.getStringExtra("conversation_title"))
    }

    @Test
    fun conversationPagesSendsAndReloadsOnTheServersEvent() {
        server.signIn("alice")
        val activity = conversation(1)
        // The newest page of ten; near the top comes the older page of two, and then no more.
        awaitUi { messages(activity).adapter!!.itemCount == 10 }
        // Scrolling to the top loads the older page: 10 newest plus 2 older makes 12, with
        // "Morning!" as the oldest body at position 0.
        messages(activity).scrollToPosition(0)
        awaitUi { messages(activity).adapter!!.itemCount == 12 }
        assertEquals("Morning!", bodies(activity).first())
        // Leaving the top and coming back must not load anything else; after awaitUi { true } has
        // run, the count still has to be 12.
        messages(activity).scrollToPosition(5)
        messages(activity).scrollToPosition(0)
        awaitUi { true }
        assertEquals(12, messages(activity).adapter!!.itemCount)
        // Bob's row shows his display name as sender, while the row at position 0 uses a layout
        // with no message_sender view at all, so findViewById returns null.
        assertTrue(row(messages(activity), 1).findViewById<TextView>(R.id.message_sender).text == "Bob Baker")
        assertTrue(row(messages(activity), 0).findViewById<View?>(R.id.message_sender) == null)

        // The surrounding spaces are trimmed before sending, so the last body reads "Hello Bob",
        // and the input is emptied after the send.
        activity.findViewById<EditText>(R.id.message_input).setText("  Hello Bob  ")
        activity.findViewById<View>(R.id.send_button).performClick()
        awaitUi { bodies(activity).last() == "Hello Bob" }
        assertEquals("", activity.findViewById<EditText>(R.id.message_input).text.toString())

        // Bob writes from elsewhere: the open screen hears the event and reloads.
        server.otherUser("bob").sendMessage(1, "Live from Bob", null)
        // Nothing is clicked here, so only the server's event for conversation 1 can bring Bob's
        // message onto the open screen.
        awaitUi { bodies(activity).last() == "Live from Bob" }

        // The started Intent carries the other member's username, bob.
        clickMenu(activity, "View profile")
        assertEquals("bob", shadowOf(activity).nextStartedActivity.getStringExtra("username"))
    }

    @Test
    fun aRestartedEventStreamHearsEachMessageOnce() {
        // Runs an EventStream by itself, without a screen, and counts how often its callback is
        // invoked.
        val alice = server.signIn("alice")
        val refreshes = AtomicInteger()
        // The Cookie value is rebuilt as session= followed by the session_cookie that signIn left
        // in preferences.
        val cookie = "session=" + preferences.getString("session_cookie", null)
        val stream = EventStream(alice.buildAbsoluteUrl("/messages/1/events"), cookie) { refreshes.incrementAndGet() }
        stream.start()
        // Half a second lets the first connection open before it is stopped.
        Thread.sleep(500)
        // The first worker stays blocked in its read while the second connects.
        stream.stop()
        // Restarting while the first worker still sits in its read is the case under test: if both
        // workers delivered the event, the one message would count twice.
        stream.start()
        Thread.sleep(500)
        server.otherUser("bob").sendMessage(1, "Once", null)
        awaitUi { refreshes.get() > 0 }
        // Waiting past the first refresh lets a late duplicate land before the count is checked.
        Thread.sleep(500)
        stream.stop()
        // One message sent has to produce exactly one refresh.
        assertEquals(1, refreshes.get())
    }

    @Test
    fun sendErrorsShowTheServersMessageAndBlankSendsNothing() {
        // Bob's client is kept so the test can read conversation 1 back from the server's side.
        val bob = server.otherUser("bob")
        server.signIn("alice")
        val activity = conversation(1)
        awaitUi { messages(activity).adapter!!.itemCount > 0 }
        val input = activity.findViewById<EditText>(R.id.message_input)
        val error = activity.findViewById<TextView>(R.id.inline_error)

        // A body of only spaces sends nothing: no error appears, and the last stored message is
        // still the seeded "No worries.".
        input.setText("   ")
        activity.findViewById<View>(R.id.send_button).performClick()
        awaitUi { true }
        assertEquals(View.GONE, error.visibility)
        assertEquals("No worries.", bob.getConversation(1).messages.last().body)

        // 2001 characters is one over the limit: the server's message is shown, the text is kept
        // in the field and the send button stays enabled.
        input.setText("x".repeat(2001))
        activity.findViewById<View>(R.id.send_button).performClick()
        awaitUi { error.visibility == View.VISIBLE }
        assertEquals("Messages are limited to 2000 characters.", error.text.toString())
        assertEquals(2001, input.text.length)
        assertTrue(activity.findViewById<View>(R.id.send_button).isEnabled)
    }

    @Test
    fun pickedImageIsSentStoredAndShownWithTheSession() {
        // Registers PickedImages under the test.images authority so the content URI below resolves
        // to a display name.
        Robolectric.setupContentProvider(PickedImages::class.java, "test.images")
        server.signIn("alice")
        val activity = conversation(2)
        val picked = Uri.parse("content://test.images/1")
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
        // The decoded bytes become the stream the content resolver returns for the picked URI.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(Base64.getDecoder().decode(png)))
        // Conversation 2 starts with a single message.
        awaitUi { messages(activity).adapter!!.itemCount == 1 }

        activity.findViewById<View>(R.id.attachment_button).performClick()
        // The attachment button starts a GET_CONTENT request for a result, and the test answers it
        // with RESULT_OK and the picked URI as data.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val label = activity.findViewById<TextView>(R.id.attachment_label)
        // The label takes its name from PickedImages' DISPLAY_NAME column, not from the URI.
        assertEquals(activity.getString(R.string.conversation_attachment_ready, "sunset.png"), label.text.toString())

        activity.findViewById<View>(R.id.send_button).performClick()
        awaitUi { messages(activity).adapter!!.itemCount == 2 }
        // After the send the pending attachment is cleared and its label hidden; Carol's side then
        // confirms the server stored an image named sunset.png.
        assertEquals(View.GONE, label.visibility)
        val sent = server.otherUser("carol").getConversation(2).messages.last()
        assertEquals("image", sent.attachmentKind)
        assertEquals("sunset.png", sent.attachmentName)

        // The stand-in serves attachments to a signed-in session only.
        val image = row(messages(activity), 1).findViewById<View>(R.id.message_attachment_image)
        awaitUi { image.visibility == View.VISIBLE }
        // Tapping the link starts an Intent whose data is exactly the attachmentUrl the server
        // recorded.
        row(messages(activity), 1).findViewById<View>(R.id.message_attachment_link).performClick()
        assertEquals(sent.attachmentUrl, shadowOf(activity).nextStartedActivity.data.toString())
    }

    /** Names the picked image; its bytes are registered with the content resolver. */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true

        /**
         * Any query, whatever its URI or projection, returns one row naming sunset.png.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("sunset.png")) }

        /**
         * Every URI reports image/png.
         */
        override fun getType(uri: Uri) = "image/png"

        /**
         * Writes do nothing: insert returns null, and delete and update report zero rows changed.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
