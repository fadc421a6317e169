package ru.brasaren.jacebook.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: starts the stand-in, launches MainActivity under
 * Robolectric with the stand-in typed into the server field, signs in when -Dlaunch.user names a
 * seeded user, and draws the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() = StandIn().use { server ->
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_server).setText(server.url)
        System.getProperty("launch.user")?.takeIf { it.isNotBlank() }?.let { user ->
            activity.findViewById<EditText>(R.id.login_username).setText(user)
            activity.findViewById<EditText>(R.id.login_password).setText("$user-pass")
            activity.findViewById<View>(R.id.login_button).performClick()
            awaitUi { activity.findViewById<View>(R.id.feed_list).let { it.isShown && (it as androidx.recyclerview.widget.RecyclerView).adapter!!.itemCount > 0 } }
        }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("stand-in at ${server.url}; screen drawn to target/screen.png")
    }
}
