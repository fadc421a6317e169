package ru.brasaren.jacebook.app

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The server stand-in of stubs/, started fresh on a free loopback port for each test. Robolectric
 * starts no manifest providers, so WorkManager is work-testing's, whose work waits for its driver.
 */
class StandIn : AutoCloseable {
    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    private val process = ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine()!!.substringAfter("listening on ")
    val app: android.app.Application = RuntimeEnvironment.getApplication()

    /** Signs in as [username] as the sign-in form does, storing the session. */
    fun signIn(username: String): NativeApi =
        NativeApi(RuntimeEnvironment.getApplication()).apply { login(url, username, "$username-pass") }

    /** A second user's session, kept apart from the app's own preferences. */
    fun otherUser(username: String): NativeApi {
        val app = RuntimeEnvironment.getApplication()
        val context = object : android.content.ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = app.getSharedPreferences("other_$username", mode)
        }
        return NativeApi(context).apply { login(url, username, "$username-pass") }
    }

    override fun close() {
        process.destroy()
    }
}

val preferences get() = RuntimeEnvironment.getApplication().getSharedPreferences("jacebook_android", Context.MODE_PRIVATE)

/** Runs the main looper until [condition] holds, while the app's own threads finish their work. */
fun awaitUi(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for the screen" }
        Thread.sleep(20)
    }
}

/** Chooses the toolbar menu item titled [title], as a tap on it does. */
fun clickMenu(activity: android.app.Activity, title: String) {
    val menu = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
    val item = (0 until menu.size()).map(menu::getItem).first { it.title == title }
    menu.performIdentifierAction(item.itemId, 0)
}

/** The list's row at [position], laid out. */
fun row(list: androidx.recyclerview.widget.RecyclerView, position: Int): android.view.View {
    list.measure(0, 0)
    list.layout(0, 0, 480, 4000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The text of the TextView [id] inside [view]. */
fun text(view: android.view.View, id: Int) = view.findViewById<android.widget.TextView>(id).text.toString()
