/*
 * Signs in through MainActivity's login form against a StandIn server and checks what the app
 * stores and shows. submit fills the server, username and password fields and clicks the login
 * button. A good sign-in swaps the login container for the home container and writes the base URL,
 * user id and both cookies to preferences. The failure test checks the blank-field message, which
 * is there at once, and the invalid-credentials message, which needs the server's reply.
 */
package ru.brasaren.jacebook.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = StandIn()

    @After
    fun stop() = server.close()

    private fun submit(activity: MainActivity, username: String, password: String) {
        // The server field is always overwritten with this server's URL, replacing the BuildConfig
        // default the form starts with.
        activity.findViewById<EditText>(R.id.login_server).setText(server.url)
        activity.findViewById<EditText>(R.id.login_username).setText(username)
        activity.findViewById<EditText>(R.id.login_password).setText(password)
        activity.findViewById<View>(R.id.login_button).performClick()
    }

    @Test
    fun signInStoresTheSessionAndOpensTheHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(BuildConfig.DEFAULT_BASE_URL, activity.findViewById<EditText>(R.id.login_server).text.toString())

        submit(activity, "alice", "alice-pass")
        awaitUi { activity.findViewById<View>(R.id.home_container).visibility == View.VISIBLE }

        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_container).visibility)
        assertEquals(server.url, preferences.getString("base_url", null))
        // Alice is user 1, and both the session and the CSRF cookie have to be stored.
        assertEquals(1L, preferences.getLong("user_id", 0))
        assertTrue(preferences.getString("session_cookie", null)!!.isNotBlank())
        assertTrue(preferences.getString("csrf_cookie", null)!!.isNotBlank())

        // A stored session skips the form on the next start.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.home_container).visibility)
    }

    @Test
    fun blankFieldsAndWrongPasswordsShowTheirMessages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val error = activity.findViewById<TextView>(R.id.login_error)

        submit(activity, "alice", "")
        // The blank-field message is asserted without awaiting, right after the click.
        assertEquals(activity.getString(R.string.login_error_blank), error.text.toString())

        submit(activity, "alice", "wrong")
        // With a wrong password the form stays visible and no session cookie is stored.
        awaitUi { error.text.toString() == activity.getString(R.string.login_error_invalid) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_container).visibility)
        assertTrue(preferences.getString("session_cookie", null) == null)
    }
}
