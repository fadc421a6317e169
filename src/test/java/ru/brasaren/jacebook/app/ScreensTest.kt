/*
 * Checks the events, notes, post, profile and user-friends screens under Robolectric against a
 * StandIn server, both through what each screen draws and through what the server holds
 * afterwards. open builds an Intent on server.app, adds each extra as a Long when the value is one
 * and as its toString otherwise, and runs the activity through setup. Actions such as RSVP, like,
 * comment, delete, poke and unfriend are clicked on screen and then read back through another
 * user's client. Failure paths close the server, ask for missing records or change data behind the
 * screen's back, then check error views, toasts and re-enabled buttons.
 */
package ru.brasaren.jacebook.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A new test instance and server are made for each test, so what one test changes never
     * reaches the next.
     */
    private val server = StandIn()

    @After
    fun stop() = server.close()

    /**
     * "post_id" to 1L arrives as a Long for getLongExtra, while usernames and titles arrive as
     * Strings; an Int would also arrive as a String.
     */
    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(server.app, type)
        extras.forEach { (key, value) -> if (value is Long) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        // Controllers are not kept here, so stop only closes the server and leaves every screen
        // open.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun eventsShowDatesCountsAndToggleTheRsvpOnTheServer() {
        server.signIn("alice")
        val events = open(EventsActivity::class.java)
        val list = events.findViewById<RecyclerView>(R.id.events_list)
        awaitUi { list.adapter!!.itemCount == 2 }
        // The lambda fetches row 0 again on each use, so every check reads the row as it stands
        // after the latest reload instead of a view captured earlier.
        val workshop = { row(list, 0) }
        assertEquals("Bread workshop", text(workshop(), R.id.event_title))
        // The date is matched by pattern, such as "Sat, Jan 14 at 6:00 PM": the month must be
        // January and the time a whole hour.
        assertTrue(text(workshop(), R.id.event_date).matches(Regex("\\w{3}, Jan \\d+ at \\d+:00 [AP]M")))
        // In the seed Alice's own RSVP is the one maybe, because moving her to going gives 2 going
        // and 0 maybe.
        assertEquals("1 going · 1 maybe", text(workshop(), R.id.event_going))
        assertEquals("Maybe", text(workshop(), R.id.event_rsvp))

        // Each click moves Alice's RSVP one step, from maybe to going, then to declined; the
        // counts and the button label follow each change.
        workshop().findViewById<View>(R.id.event_rsvp).performClick() // maybe -> going
        awaitUi { text(workshop(), R.id.event_going) == "2 going · 0 maybe" }
        assertEquals("Going", text(workshop(), R.id.event_rsvp))
        workshop().findViewById<View>(R.id.event_rsvp).performClick() // going -> declined
        awaitUi { text(workshop(), R.id.event_going) == "1 going · 0 maybe" }
        assertEquals("RSVP", text(workshop(), R.id.event_rsvp))
        // A fresh signIn as Alice reads the stored RSVP back as declined.
        assertEquals("declined", server.signIn("alice").getEvents().first().myRsvp)
    }

    @Test
    fun eventsEmptyStateAndAFailedLoad() {
        // Dave has no events in the seed, so the empty state shows the empty_events text.
        server.signIn("dave")
        val events = open(EventsActivity::class.java)
        val empty = events.findViewById<TextView>(R.id.empty_state)
        awaitUi { empty.visibility == View.VISIBLE }
        assertEquals(events.getString(R.string.empty_events), empty.text.toString())

        // With the server closed, the notes load fails: the screen shows main_page_error as a
        // toast and hides its spinner.
        server.close()
        val notes = open(NotesActivity::class.java)
        awaitUi { ShadowToast.getTextOfLatestToast() == notes.getString(R.string.main_page_error) }
        assertEquals(View.GONE, notes.findViewById<View>(R.id.loading_progress).visibility)
    }

    @Test
    fun notesLikeAndUnlikeFromTheServersReply() {
        server.signIn("alice")
        val notes = open(NotesActivity::class.java)
        val list = notes.findViewById<RecyclerView>(R.id.notes_list)
        awaitUi { list.adapter!!.itemCount == 2 }
        // Row 1 is the "Packing list" note with 1 like and 1 comment; liking it gives 2 and the
        // Unlike label, and liking again brings back 1 and Like.
        val packing = { row(list, 1) }
        assertEquals("Packing list", text(packing(), R.id.note_title))
        assertEquals("1 likes · 1 comments", text(packing(), R.id.note_meta))

        packing().findViewById<View>(R.id.note_like_button).performClick()
        awaitUi { text(packing(), R.id.note_meta) == "2 likes · 1 comments" }
        assertEquals("Unlike", text(packing(), R.id.note_like_button))
        packing().findViewById<View>(R.id.note_like_button).performClick()
        awaitUi { text(packing(), R.id.note_like_button) == "Like" }
        assertEquals("1 likes · 1 comments", text(packing(), R.id.note_meta))
    }

    @Test
    fun postLikesCommentsAndIsDeletedByItsAuthor() {
        server.signIn("alice")
        // Post 1 is Alice's and starts with 2 likes and one comment, so a like makes 3.
        val post = open(PostActivity::class.java, "post_id" to 1L)
        val content = post.findViewById<View>(R.id.post_content)
        awaitUi { content.visibility == View.VISIBLE }
        assertEquals("First day on the new wall!", text(content, R.id.post_body))
        assertEquals("2 likes · 1 comments", text(content, R.id.post_stats))
        assertEquals(1, post.findViewById<LinearLayout>(R.id.post_comments_container).childCount)

        post.findViewById<View>(R.id.post_like_button).performClick()
        awaitUi { text(content, R.id.post_like_button) == "Unlike" }
        assertEquals("3 likes · 1 comments", text(content, R.id.post_stats))

        val input = post.findViewById<EditText>(R.id.post_comment_input)
        // A blank comment adds nothing and leaves the submit button enabled; later only "Thanks
        // all" is added, as the second child.
        input.setText("   ")
        post.findViewById<View>(R.id.post_comment_submit).performClick()
        assertTrue(post.findViewById<View>(R.id.post_comment_submit).isEnabled)
        input.setText("Thanks all")
        post.findViewById<View>(R.id.post_comment_submit).performClick()
        awaitUi { post.findViewById<LinearLayout>(R.id.post_comments_container).childCount == 2 }
        assertEquals("Thanks all", text(post.findViewById<LinearLayout>(R.id.post_comments_container).getChildAt(1), R.id.comment_body))
        assertEquals("Comments (2)", text(content, R.id.post_comments_title))
        // Bob's client reads the same two comment bodies, in the same order, from the server.
        assertEquals(listOf("Welcome!", "Thanks all"), server.otherUser("bob").getPost(1).comments.map { it.body })

        // Delete asks for confirmation; the positive button confirms, and the screen then finishes
        // with RESULT_OK.
        clickMenu(post, "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUi { post.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(post).resultCode)
        // getPost throws once the post is gone; runCatching captures the throwable so its message
        // can be compared.
        val gone = runCatching { server.otherUser("bob").getPost(1) }.exceptionOrNull()
        assertEquals("Post not found.", (gone as ApiException).message)
    }

    @Test
    fun someoneElsesPostOffersNoDeleteAndAMissingPostShowsTheError() {
        server.signIn("bob")
        val post = open(PostActivity::class.java, "post_id" to 1L)
        awaitUi { post.findViewById<View>(R.id.post_content).visibility == View.VISIBLE }
        // Post 1 belongs to Alice, so when Bob views it the toolbar menu has no items at all.
        assertEquals(0, post.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.size())

        // No post has id 99, so the error view shows and the spinner is hidden.
        val missing = open(PostActivity::class.java, "post_id" to 99L)
        awaitUi { missing.findViewById<View>(R.id.post_error).visibility == View.VISIBLE }
        assertEquals(View.GONE, missing.findViewById<View>(R.id.loading_progress).visibility)
    }

    @Test
    fun profileOfAFriendShowsItsFactsWallAndActions() {
        server.signIn("alice")
        val profile = open(ProfileActivity::class.java, "username" to "bob")
        awaitUi { profile.findViewById<View>(R.id.profile_content).visibility == View.VISIBLE }
        // The banner color comes from Bob's profile, not from a theme.
        assertEquals(Color.parseColor("#6A1B9A"), (profile.findViewById<View>(R.id.profile_banner).background as ColorDrawable).color)
        assertEquals("I bake bread.", text(profile.window.decorView, R.id.profile_bio))
        // The info line joins relationship and friend count, and clicking it opens
        // UserFriendsActivity with the title "Bob Baker's friends".
        assertEquals("Married with Alice Archer · 2 friends", text(profile.window.decorView, R.id.profile_info))
        assertEquals("Wall (0)", text(profile.window.decorView, R.id.profile_wall_title))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.profile_empty_wall).visibility)

        profile.findViewById<View>(R.id.profile_info).performClick()
        val friends = shadowOf(profile).nextStartedActivity
        assertEquals(UserFriendsActivity::class.java.name, friends.component!!.className)
        assertEquals("Bob Baker's friends", friends.getStringExtra("title"))

        profile.findViewById<View>(R.id.profile_poke_button).performClick()
        awaitUi { text(profile.window.decorView, R.id.profile_poke_button) == "Poked!" }
        // The poke reaches Bob as a notification from Alice; second holds the notification list
        // read here.
        assertEquals("Alice Archer", server.otherUser("bob").getNotifications().second.first().fromName)

        profile.findViewById<View>(R.id.profile_message_button).performClick()
        awaitUi { shadowOf(profile).peekNextStartedActivity() != null }
        // Alice and Bob already share conversation 1, so the message button opens that one.
        assertEquals(1L, shadowOf(profile).nextStartedActivity.getLongExtra("conversation_id", 0))

        // The one button follows friend status: Unfriend, then Add Friend with the message button
        // hidden, then Request Sent and disabled, while Bob's side sees pending_received.
        val unfriend = profile.findViewById<Button>(R.id.profile_action_button)
        assertEquals("Unfriend", unfriend.text.toString())
        unfriend.performClick()
        awaitUi { unfriend.text.toString() == "Add Friend" }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.profile_message_button).visibility)
        unfriend.performClick()
        awaitUi { unfriend.text.toString() == "Request Sent" }
        assertFalse(unfriend.isEnabled)
        assertEquals("pending_received", server.otherUser("bob").getProfile("alice").friendStatus)
    }

    @Test
    fun ownWallRowsOpenPostsAndRejectedActionsReenableTheirButton() {
        server.signIn("alice")
        val own = open(ProfileActivity::class.java, "username" to "alice")
        val wall = own.findViewById<LinearLayout>(R.id.profile_posts_container)
        // Alice's own wall holds two posts, and the action button is hidden on her own profile.
        awaitUi { wall.childCount == 2 }
        assertEquals(View.GONE, own.findViewById<View>(R.id.profile_action_button).visibility)
        wall.getChildAt(0).performClick()
        // The first wall row opens post 2.
        assertEquals(2L, shadowOf(own).nextStartedActivity.getLongExtra("post_id", 0))

        val profile = open(ProfileActivity::class.java, "username" to "carol")
        val action = profile.findViewById<Button>(R.id.profile_action_button)
        awaitUi { action.text.toString() == "Unfriend" }
        // Carol removes user 1, Alice, behind the open screen, so the Unfriend click that follows
        // is rejected: a toast appears and the button is enabled again.
        server.otherUser("carol").unfriend(1)
        action.performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == "Could not unfriend." }
        assertTrue(action.isEnabled)

        // An unknown username shows profile_error.
        val nobody = open(ProfileActivity::class.java, "username" to "nobody")
        awaitUi { nobody.findViewById<View>(R.id.profile_error).visibility == View.VISIBLE }
    }

    @Test
    fun aUsersFriendsOpenTheirProfiles() {
        server.signIn("alice")
        // The title extra becomes the action bar title, and clicking Carol's row starts a screen
        // with username carol.
        val screen = open(UserFriendsActivity::class.java, "username" to "bob", "title" to "Bob Baker's friends")
        val list = screen.findViewById<RecyclerView>(R.id.friend_list)
        awaitUi { list.adapter!!.itemCount == 2 }
        assertEquals("Bob Baker's friends", screen.supportActionBar!!.title)
        assertEquals("Carol Cho", text(row(list, 1), R.id.user_display_name))
        row(list, 1).performClick()
        assertEquals("carol", shadowOf(screen).nextStartedActivity.getStringExtra("username"))
    }
}
