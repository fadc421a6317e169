package ru.brasaren.jacebook.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.max

import org.json.JSONObject

class NotificationPollWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val preferences = applicationContext.getSharedPreferences("jacebook_android", Context.MODE_PRIVATE)
        val baseUrl = preferences.getString("base_url", null)?.takeIf { it.isNotBlank() } ?: "https://jacebook.example"
        if (baseUrl.isBlank()) {
            clearSnapshot(preferences)
            return Result.success()
        }

        val sessionCookie = preferences.getString("session_cookie", null)
        if (sessionCookie.isNullOrBlank()) {
            clearSnapshot(preferences)
            return Result.success()
        }

        val csrfCookie = preferences.getString("csrf_cookie", null)
        val cookieHeader = buildCookieHeader(sessionCookie, csrfCookie)

        return try {
            val snapshot = fetchSnapshot(baseUrl, cookieHeader) ?: return Result.success()
            val previousSnapshot = loadSnapshot(preferences)
            // The baseline is saved before the silent and permission checks, so counts seen during
            // a silent sync or without permission never notify later.
            saveSnapshot(preferences, snapshot)

            val silent = inputData.getBoolean(KEY_SILENT, false)
            // The first run after the baseline is cleared only records counts.
            if (silent || previousSnapshot == null) {
                return Result.success()
            }

            // Falling counts give zero and don't cancel rises elsewhere: messages 5→3 and activity
            // 2→4 give a total of 2, not 0.
            val messageDelta = max(0, snapshot.messages - previousSnapshot.messages)
            val activityDelta = max(0, snapshot.activity - previousSnapshot.activity)
            val friendDelta = max(0, snapshot.friends - previousSnapshot.friends)
            val totalDelta = messageDelta + activityDelta + friendDelta
            if (totalDelta == 0) {
                return Result.success()
            }

            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                return Result.success()
            }

            ensureChannel(applicationContext)

            val summary = buildSummary(messageDelta, activityDelta, friendDelta)
            val intent = Intent(applicationContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse(baseUrl)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // data to the current base URL.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The channel id must match the one created in ensureChannel.
            val notification = NotificationCompat.Builder(applicationContext, "jacebook_updates")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(applicationContext.getString(R.string.notification_title))
                .setContentText(summary)
                .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

            // A fixed id replaces the previous notification instead of stacking a new one.
            NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notification)
            Result.success()
        } catch (_: Exception) {
            // Network and JSON errors retry. A failed fetch leaves the stored baseline unchanged.
            Result.retry()
        }
    }

    // Returns null when the server rejects the session or redirects to an auth page.
    private fun fetchSnapshot(baseUrl: String, cookie: String): NativeUnreadSnapshot? {
        val snapshotUrl = buildSnapshotUrl(baseUrl)
        val connection = (URL(snapshotUrl).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Cookie", cookie)
            setRequestProperty("User-Agent", "JacebookAndroid/1.0")
            setRequestProperty("Accept", "application/json")
        }

        // Reading responseCode sends the request. The URL read next is the final one after
        // redirects, which HttpURLConnection follows only within the same protocol.
        val responseCode = connection.responseCode
        val finalUrl = connection.url.toString()
        // A 4xx response or landing on an auth page drops the session cookie and baseline. It
        // returns success, not retry, so polling stops at the session check until a new cookie is
        // stored. A 5xx response throws on reading the body below and leads to a retry.
        if (responseCode in 400..499 || isAuthPage(finalUrl)) {
            val preferences = applicationContext.getSharedPreferences("jacebook_android", Context.MODE_PRIVATE)
            preferences.edit().remove("session_cookie").apply()
            clearSnapshot(preferences)
            return null
        }

        val body = connection.inputStream.bufferedReader().use { it.readText() }

        // Missing fields count as 0. A non-JSON body throws and leads to a retry.
        val payload = JSONObject(body)
        return NativeUnreadSnapshot(
            messages = payload.optInt("messages", 0),
            activity = payload.optInt("activity", 0),
            friends = payload.optInt("friends", 0)
        )
    }

    private fun loadSnapshot(preferences: SharedPreferences): NativeUnreadSnapshot? {
        // Null only when all three keys are absent; save and clear always touch all three
        // together.
        if (!preferences.contains("last_message_count") && !preferences.contains("last_activity_count") && !preferences.contains("last_friend_count")) {
            return null
        }

        return NativeUnreadSnapshot(
            messages = preferences.getInt("last_message_count", 0),
            activity = preferences.getInt("last_activity_count", 0),
            friends = preferences.getInt("last_friend_count", 0)
        )
    }

    private fun saveSnapshot(preferences: SharedPreferences, snapshot: NativeUnreadSnapshot) {
        preferences.edit()
            .putInt("last_message_count", snapshot.messages)
            .putInt("last_activity_count", snapshot.activity)
            .putInt("last_friend_count", snapshot.friends)
            .apply()
    }

    private fun clearSnapshot(preferences: SharedPreferences) {
        preferences.edit()
            .remove("last_message_count")
            .remove("last_activity_count")
            .remove("last_friend_count")
            .apply()
    }

    /**
     * Re-creating an existing channel id keeps the importance the user has set.
     */
    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            "jacebook_updates",
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildSummary(messageDelta: Int, activityDelta: Int, friendDelta: Int): String {
        val parts = mutableListOf<String>()
        if (messageDelta > 0) {
            parts += if (messageDelta == 1) "1 new message" else "$messageDelta new messages"
        }
        if (activityDelta > 0) {
            parts += if (activityDelta == 1) "1 new activity update" else "$activityDelta new activity updates"
        }
        if (friendDelta > 0) {
            parts += if (friendDelta == 1) "1 friend request" else "$friendDelta friend requests"
        }
        // For example, "2 new messages and 1 friend request".
        return parts.joinToString(" and ")
    }

    private fun isAuthPage(url: String): Boolean {
        val path = Uri.parse(url).path.orEmpty()
        return path == "/login" || path == "/register" || path == "/setup" || path.startsWith("/join/")
    }

    private fun buildSnapshotUrl(baseUrl: String): String {
        val baseUri = Uri.parse(baseUrl)
        return baseUri.buildUpon()
            .path("/notifications/poll")
            .clearQuery()
            .fragment(null)
            .build()
            .toString()
    }

    /**
     * For example, "session=abc; csrf_token=def". The csrf part is omitted when blank.
     */
    private fun buildCookieHeader(sessionCookie: String, csrfCookie: String?): String {
        val pieces = mutableListOf("session=$sessionCookie")
        if (!csrfCookie.isNullOrBlank()) {
            pieces += "csrf_token=$csrfCookie"
        }
        return pieces.joinToString("; ")
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
        /**
         * The input flag that NotificationScheduler sets on a sync that only records the counts.
         */
        const val KEY_SILENT = "silent"
    }
}
