/*
 * Robolectric tests that drive the real activities and the notification worker against a local
 * server, which can also act as other users through otherUser. They check the home feed and its
 * menu, the alerts screen and the polling rules: a silent baseline after sign-in, notices only for
 * rises past it, a retry on server errors, and a dropped session and baseline on a rejected
 * cookie. The screens load on background threads, so assertions wait with awaitUi, and started
 * activities are read back one at a time with nextStartedActivity.
 */
package ru.brasaren.jacebook.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own server, which stop
     * closes afterwards.
     */
    private val server = StandIn()
    /**
     * A getter, so each read lists the notifications posted so far rather than a snapshot.
     */
    private val notifications get() = shadowOf(server.app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun stop() = server.close()

    @Test
    fun feedLikesOpensProfilesAndTargetsAndTheMenuOpensEachScreen() {
        server.signIn("alice")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val feed = home.findViewById<RecyclerView>(R.id.feed_list)
        // The feed loads on a background thread from onResume, so the test waits for all three
        // rows before reading any.
        awaitUi { feed.adapter!!.itemCount == 3 }
        // A lambda fetches row 0 again on every use, since rebinding after the like can hand back
        // a different view.
        val sunset = { row(feed, 0) }
        assertEquals("Carol Cho", text(sunset(), R.id.story_title))
        assertEquals("1 likes · 0 comments", text(sunset(), R.id.story_meta))

        // The story starts liked with one like; the click's like comes back as an unlike, so the
        // button reads Like and the count falls to 0, and a fresh session confirms the post is no
        // longer liked.
        sunset().findViewById<View>(R.id.story_like_button).performClick()
        awaitUi { text(sunset(), R.id.story_like_button) == "Like" }
        assertEquals("0 likes · 0 comments", text(sunset(), R.id.story_meta))
        assertFalse(server.signIn("alice").getPost(3).post.likedByMe)

        // Tapping the title opens the author's profile, while tapping the rest of the row opens
        // the story's absolute URL as ACTION_VIEW.
        sunset().findViewById<View>(R.id.story_title).performClick()
        assertEquals("carol", shadowOf(home).nextStartedActivity.getStringExtra("username"))
        sunset().performClick()
        val target = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, target.action)
        assertEquals("${server.url}/posts/3", target.data.toString())

        val screens = mapOf(
            "Inbox" to InboxActivity::class.java, "Alerts" to NotificationsActivity::class.java,
            "Events" to EventsActivity::class.java, "Notes" to NotesActivity::class.java, "Profile" to ProfileActivity::class.java,
        )
        // Each menu title must start exactly its own screen; every click queues one intent for
        // nextStartedActivity to take.
        screens.forEach { (title, screen) ->
            clickMenu(home, title)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // The profile entry carries the signed-in user's own username.
        clickMenu(home, "Profile")
        assertEquals("alice", shadowOf(home).nextStartedActivity.getStringExtra("username"))
    }

    @Test
    fun notificationsListPokesFirstOpenTargetsAndPokeBack() {
        server.signIn("alice")
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.notifications_list)
        // Four rows: the two pokes come first, then the two notifications.
        awaitUi { list.adapter!!.itemCount == 4 }
        assertEquals("Bob Baker poked you!", text(row(list, 0), R.id.notification_title))
        // The first poke has no badge while the second shows the poke-back marker; a grouped
        // notification with count 2 shows "2" and a single one shows none.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.notification_badge).visibility)
        assertEquals("Bob Baker and Carol Cho liked your post", text(row(list, 3), R.id.notification_title))
        assertEquals("2", text(row(list, 3), R.id.notification_badge))
        assertEquals(View.GONE, row(list, 2).findViewById<View>(R.id.notification_badge).visibility)

        // A notification tap opens its path resolved against the server URL.
        row(list, 3).performClick()
        assertEquals("${server.url}/posts/1", shadowOf(screen).nextStartedActivity.data.toString())

        val carolsPoke = { row(list, 1) }
        assertEquals("<", text(carolsPoke(), R.id.notification_badge))
        // Poking back hides the badge once the refresh lands, and the other user's pokes then
        // start with one from the signed-in user.
        carolsPoke().performClick()
        awaitUi { carolsPoke().findViewById<View>(R.id.notification_badge).visibility == View.GONE }
        assertEquals("Alice Archer", server.otherUser("carol").getNotifications().second.first().fromName)
    }

    @Test
    fun notificationsEmptyState() {
        // This user has no notifications or pokes, so the empty-state text shows.
        server.signIn("dave")
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val empty = screen.findViewById<TextView>(R.id.empty_state)
        awaitUi { empty.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.empty_notifications), empty.text.toString())
    }

    @Test
    fun signInSchedulesThePollWhichNotifiesOfRisesSinceTheSilentBaseline() {
        // Granted up front so notifications may be posted once polling starts.
        shadowOf(server.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<EditText>(R.id.login_server).setText(server.url)
        home.findViewById<EditText>(R.id.login_username).setText("alice")
        home.findViewById<EditText>(R.id.login_password).setText("alice-pass")
        home.findViewById<View>(R.id.login_button).performClick()
        // Waits until sign-in, running on its own thread, has switched the screen to home.
        awaitUi { home.findViewById<View>(R.id.home_container).isShown }

        val workManager = WorkManager.getInstance(server.app)
        val driver = WorkManagerTestInitHelper.getTestDriver(server.app)!!
        // Sign-in enqueues two unique works; single() fails when either name holds other than one
        // entry.
        val sync = workManager.getWorkInfosForUniqueWork("jacebook-notification-sync").get().single().id
        val poll = workManager.getWorkInfosForUniqueWork("jacebook-notification-poll").get().single().id
        // Running the sync records the baseline of seven messages and posts nothing.
        driver.setAllConstraintsMet(sync)
        awaitUi { workManager.getWorkInfoById(sync).get().state.isFinished }
        assertEquals(7, preferences.getInt("last_message_count", -1))
        assertTrue(notifications.isEmpty())

        // Two new messages plus an unfriend followed by a new request raise the counts past the
        // baseline.
        val bob = server.otherUser("bob")
        bob.sendMessage(1, "One", null)
        bob.sendMessage(1, "Two", null)
        bob.unfriend(1)
        bob.sendFriendRequest(1)
        // The periodic poll runs only once both its period and its constraints count as met.
        driver.setPeriodDelayMet(poll)
        driver.setAllConstraintsMet(poll)
        awaitUi { notifications.isNotEmpty() }

        // All rises are merged into one notification whose tap opens MainActivity.
        val posted = notifications.single()
        assertEquals("2 new messages and 1 friend request", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    /**
     * Runs the poll worker once, directly and synchronously, outside WorkManager's scheduling.
     */
    private fun poll(): ListenableWorker.Result =
        TestListenableWorkerBuilder.from(server.app, NotificationPollWorker::class.java).build().startWork().get()

    @Test
    fun fallingCountsDoNotCancelRisesAndNoBaselineMeansNoNotice() {
        shadowOf(server.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alice = server.signIn("alice")
        // No baseline exists yet, so this rise posts nothing and the poll only records counts.
        server.otherUser("bob").sendMessage(1, "Before any baseline", null)
        assertEquals(ListenableWorker.Result.success(), poll())
        assertTrue(notifications.isEmpty())

        alice.getConversation(1) // reads seven messages
        // The read lowers the message count while the comment raises the activity count; the fall
        // does not offset the rise, so exactly one activity notice follows.
        server.otherUser("bob").addComment(1, "Nice wall")
        poll()
        assertEquals("1 new activity update", notifications.single().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aServerErrorRetriesWithTheSessionButARejectedSessionDropsTheCookieAndTheBaseline() {
        server.signIn("alice")
        // A first poll sets the baseline.
        poll()
        assertTrue(preferences.contains("last_message_count"))
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every request with 503 and no body.
        failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        preferences.edit().putString("base_url", "http://127.0.0.1:${failing.address.port}").apply()
        // A server error asks WorkManager to retry and keeps both the session and the baseline.
        assertEquals(ListenableWorker.Result.retry(), poll())
        failing.stop(0)
        assertTrue(preferences.contains("session_cookie"))
        assertTrue(preferences.contains("last_message_count"))

        preferences.edit().putString("base_url", server.url).apply()
        // A cookie the server rejects: the poll still succeeds, but it clears the cookie and the
        // baseline and posts nothing.
        preferences.edit().putString("session_cookie", "expired").apply()

        assertEquals(ListenableWorker.Result.success(), poll())
        assertFalse(preferences.contains("session_cookie"))
        assertFalse(preferences.contains("last_message_count"))
        assertTrue(notifications.isEmpty())
    }
}
