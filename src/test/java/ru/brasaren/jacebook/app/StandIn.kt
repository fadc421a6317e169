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
