/*
 * Keeps a background daemon thread connected to a server-sent event stream and calls onRefresh
 * each time a received line starts with "event: refresh". Setup failures, non-2xx responses and
 * read errors each wait two seconds before reconnecting, while a stream that ends cleanly
 * reconnects at once. start() and stop() share the running field: each start creates a fresh flag
 * that only its own worker reads, so stop() halts just the current worker. onRefresh runs on the
 * worker thread, not the caller's.
 */
package ru.brasaren.jacebook.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

internal class EventStream(
    private val url: String,
    private val cookieHeader: String,
    private val onRefresh: () -> Unit,
) {
    @Volatile private var running = AtomicBoolean(false)
    private var worker: Thread? = null

    fun start() {
        // A second start while running returns here, so only one worker loop exists at a time.
        // Each worker loops on its own flag, so one that stop() left blocked in a read never
        // resumes after a later start().
        if (running.get()) return
        val active = AtomicBoolean(true).also { running = it }
        worker = Thread {
            while (active.get()) {
                val connection: HttpURLConnection
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 15_000
                    // With no data for 35 seconds, the read throws, and the catch below waits two
                    // seconds and reconnects.
                    connection.readTimeout = 35_000
                    connection.setRequestProperty("Accept", "text/event-stream")
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    connection.setRequestProperty("User-Agent", "JacebookAndroid/2.0")
                    if (cookieHeader.isNotBlank()) {
                        connection.setRequestProperty("Cookie", cookieHeader)
                    }
                } catch (_: Exception) {
                    sleepQuietly()
                    continue
                }
                try {
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        sleepQuietly()
                        continue
                    }
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                        var line = reader.readLine()
                        // The flag is checked only between lines, so after stop() the worker exits
                        // once the next line, a timeout or an error arrives.
                        while (active.get() && line != null) {
                            if (line.startsWith("event: refresh")) {
                                onRefresh()
                            }
                            line = reader.readLine()
                        }
                    }
                } catch (_: Exception) {
                    sleepQuietly()
                } finally {
                    connection.disconnect()
                }
            }
        }.also {
            it.isDaemon = true
            it.start()
        }
    }

    fun stop() {
        running.set(false)
        // Interrupting cuts a two-second reconnect wait short, after which the loop sees the
        // cleared flag and exits.
        worker?.interrupt()
        worker = null
    }

    /**
     * Interruption is swallowed here, so the caller's loop decides from its flag whether to retry.
     */
    private fun sleepQuietly() {
        try {
            Thread.sleep(2_000)
        } catch (_: InterruptedException) {
        }
    }
}
