/*
 * Maps each server route to a Kotlin call and parses its JSON reply into the app's data classes.
 * Every authenticated call goes request, then buildAbsoluteUrl, then send. send attaches the
 * session and CSRF cookies from preferences and throws on a non-2xx status, and request reads the
 * whole body as one JSON object. login instead posts without a session and writes the preferences
 * the other calls read, so it must succeed before them. Optional fields fall back to org.json's
 * defaults (empty string, 0, false), while ids and the top-level arrays are required and throw
 * when absent.
 */
package ru.brasaren.jacebook.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking client of the server's JSON routes, so callers run it on plain threads. The session is
 * the "jacebook_android" preferences file that [login] writes. An error reply throws
 * [ApiException] with the server's message; a network failure throws what HttpURLConnection threw.
 */
class NativeApi(context: Context) {
    /**
     * Same file name as the one MainActivity opens, so both see the stored server, session and
     * user.
     */
    private val preferences = context.getSharedPreferences("jacebook_android", Context.MODE_PRIVATE)
    private val contentResolver = context.contentResolver

    /**
     * Resolves a server path such as "/posts/3" against the stored server; a full URL is kept.
     */
    fun buildAbsoluteUrl(path: String): String {
        // A base ending in one slash and the path "/posts/3" each lose their slash and are joined
        // with exactly one, so no slash is doubled or missing.
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        // A blank stored value counts as absent, the same as a missing key.
        val baseUrl = preferences.getString("base_url", null)?.takeIf { it.isNotBlank() }
            ?: BuildConfig.DEFAULT_BASE_URL
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * Signs in and, on success only, stores the server, both cookies, the user's id and name.
     */
    fun login(baseUrl: String, username: String, password: String) {
        // The server is stored trimmed and without a trailing slash, which buildAbsoluteUrl relies
        // on when joining paths.
        val server = baseUrl.trim().trimEnd('/')
        val body = JSONObject().put("username", username).put("password", password)
        // withSession is false, so no old cookies go with the sign-in. send throws on a rejected
        // login, so nothing below runs and the stored preferences stay as they were.
        val connection = send("POST", "$server/login", jsonPayload(body), withSession = false)
        try {
            // getJSONObject throws when the reply has no user object, which also skips storing
            // anything.
            val user = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                .getJSONObject("user")
            // Each Set-Cookie value starts with "name=value", followed by its attributes.
            val cookies = connection.headerFields["Set-Cookie"].orEmpty()
                .map { it.substringBefore(';').split('=', limit = 2) }
                .filter { it.size == 2 }
                .associate { it[0].trim() to it[1].trim() }
            // Example: "session=abc; Path=/; HttpOnly" becomes session to abc; limit 2 keeps any
            // '=' inside a value, and a name seen twice keeps its last value. A cookie absent from
            // the reply is put as null, which removes that key.
            preferences.edit()
                .putString("base_url", server)
                .putString("session_cookie", cookies["session"])
                .putString("csrf_cookie", cookies["csrf_token"])
                .putLong("user_id", user.getLong("id"))
                .putString("username", user.getString("username"))
                .apply()
        } finally {
            // Runs even when parsing throws, so the connection is released on every path.
            connection.disconnect()
        }
    }

    /**
     * targetUrl is the only field turned into null when empty, so callers can tell a story without
     * a target; every other string stays empty.
     */
    fun getFeed(): List<FeedStory> = request("GET", "/feed").getJSONArray("stories").objects().map {
        FeedStory(
            type = it.optString("type"),
            postId = it.optLong("postId"),
            authorId = it.optLong("authorId"),
            authorUsername = it.optString("authorUsername"),
            title = it.optString("title"),
            subtitle = it.optString("subtitle"),
            body = it.optString("body"),
            imageUrl = it.optString("imageUrl"),
            meta = it.optString("meta"),
            targetUrl = it.optString("targetUrl").takeIf { url -> url.isNotEmpty() },
            likeCount = it.optInt("likeCount"),
            commentCount = it.optInt("commentCount"),
            likedByMe = it.optBoolean("likedByMe"),
        )
    }

    /**
     * The post and its comment list come from the same reply.
     */
    fun getPost(postId: Long): PostDetail {
        val reply = request("GET", "/posts/$postId")
        return PostDetail(parsePost(reply.getJSONObject("post")), parseComments(reply))
    }

    fun likePost(postId: Long): LikeResult = parseLike(request("POST", "/posts/$postId/like"))

    /**
     * Returns the comments array from the server's reply, not only the comment just added.
     */
    fun addComment(postId: Long, text: String): List<CommentItem> =
        parseComments(request("POST", "/posts/$postId/comments", JSONObject().put("body", text)))

    /**
     * The parsed reply is discarded; only success matters, since send throws on a failed status.
     */
    fun deletePost(postId: Long) {
        request("DELETE", "/posts/$postId")
    }

    fun getConversations(): List<ConversationSummary> =
        request("GET", "/messages").getJSONArray("conversations").objects().map(::parseConversation)

    /**
     * Returns the id of the conversation with exactly these members, which the server creates
     * when none exists yet.
     */
    fun createConversation(userIds: List<Long>): Long =
        request("POST", "/messages", JSONObject().put("userIds", JSONArray(userIds))).getLong("id")

    /**
     * hasOlder defaults to false when the reply leaves it out.
     */
    fun getConversation(conversationId: Long): ConversationDetail {
        val reply = request("GET", "/messages/$conversationId")
        return ConversationDetail(
            parseConversation(reply.getJSONObject("conversation")),
            parseMessages(reply),
            reply.optBoolean("hasOlder"),
        )
    }

    /**
     * The page of messages before [beforeId], oldest first, and whether still older ones exist.
     */
    fun getOlderMessages(conversationId: Long, beforeId: Long): Pair<List<MessageItem>, Boolean> {
        // beforeId is the id of the oldest message the caller holds and goes into the query as a
        // plain number.
        val reply = request("GET", "/messages/$conversationId?before=$beforeId")
        return parseMessages(reply) to reply.optBoolean("hasOlder")
    }

    /**
     * Posts the text and the optional attachment as one multipart form and returns the
     * conversation's newest messages.
     */
    fun sendMessage(conversationId: Long, text: String, attachment: Uri?): List<MessageItem> {
        // The nanosecond clock makes the boundary differ per call, so it is unlikely to appear
        // inside the text or file bytes.
        val boundary = "JacebookBoundary" + System.nanoTime()
        val form = ByteArrayOutputStream()
        // Each part is written as the delimiter line, its headers, a blank line, the raw bytes and
        // a closing CRLF, the layout multipart/form-data expects.
        fun part(headers: String, content: ByteArray) {
            form.write("--$boundary\r\n$headers\r\n\r\n".toByteArray())
            form.write(content)
            form.write("\r\n".toByteArray())
        }
        // The text part is always sent, even when the text is empty.
        part("Content-Disposition: form-data; name=\"body\"", text.toByteArray())
        if (attachment != null) {
            // Prefers the provider's display name; when the query returns null or no row, it falls
            // back to the URI's last path segment, or to empty.
            val fileName = contentResolver.query(attachment, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: attachment.lastPathSegment.orEmpty()
            val type = contentResolver.getType(attachment) ?: "application/octet-stream"
            // The whole file is read into memory before anything is sent.
            val bytes = contentResolver.openInputStream(attachment)!!.use { it.readBytes() }
            // Double quotes are stripped from the name so it cannot end the quoted filename value
            // early.
            part(
                "Content-Disposition: form-data; name=\"attachment\"; filename=\"${fileName.replace("\"", "")}\"\r\n" +
                    "Content-Type: $type",
                bytes,
            )
        }
        // The last delimiter carries two trailing dashes, which closes the form.
        form.write("--$boundary--\r\n".toByteArray())
        // The content type carries the boundary, and send uses it as the Content-Type header.
        val payload = "multipart/form-data; boundary=$boundary" to form.toByteArray()
        return parseMessages(request("POST", "/messages/$conversationId", payload))
    }

    fun getFriends(): FriendsData = FriendsData(parseUsers(request("GET", "/friends")))

    /**
     * Uri.encode escapes the username so that characters such as '/' or spaces stay inside one
     * path segment.
     */
    fun getUserFriends(username: String): List<NativeUser> =
        parseUsers(request("GET", "/users/${Uri.encode(username)}/friends"))

    fun sendFriendRequest(userId: Long) {
        request("POST", "/friends/requests", JSONObject().put("userId", userId))
    }

    fun unfriend(userId: Long) {
        request("DELETE", "/friends/$userId")
    }

    fun sendPoke(userId: Long) {
        request("POST", "/pokes", JSONObject().put("userId", userId))
    }

    fun pokeBack(pokeId: Long) {
        request("POST", "/pokes/$pokeId/back")
    }

    /**
     * Only the id is required; every other user field defaults to empty, and page defaults to 1
     * rather than 0.
     */
    fun getProfile(username: String): UserProfile {
        val reply = request("GET", "/users/${Uri.encode(username)}")
        val user = reply.getJSONObject("user")
        return UserProfile(
            user = ProfileUser(
                id = user.getLong("id"),
                username = user.optString("username"),
                displayName = user.optString("displayName"),
                bio = user.optString("bio"),
                avatarUrl = user.optString("avatarUrl"),
                bannerColor = user.optString("bannerColor"),
                gender = user.optString("gender"),
                relationshipStatus = user.optString("relationshipStatus"),
                relationshipPartnerName = user.optString("relationshipPartnerName"),
                relationshipPartnerUsername = user.optString("relationshipPartnerUsername"),
                createdAt = user.optString("createdAt"),
            ),
            friendStatus = reply.optString("friendStatus"),
            friendCount = reply.optInt("friendCount"),
            isOwnProfile = reply.optBoolean("isOwnProfile"),
            posts = reply.getJSONArray("posts").objects().map(::parsePost),
            hasMorePosts = reply.optBoolean("hasMorePosts"),
            page = reply.optInt("page", 1),
        )
    }

    /**
     * An event without an id makes the whole call throw; the other fields fall back to defaults.
     */
    fun getEvents(): List<EventItem> = request("GET", "/events").getJSONArray("events").objects().map {
        EventItem(
            id = it.getLong("id"),
            creatorId = it.optLong("creatorId"),
            creatorName = it.optString("creatorName"),
            title = it.optString("title"),
            description = it.optString("description"),
            location = it.optString("location"),
            eventDate = it.optString("eventDate"),
            createdAt = it.optString("createdAt"),
            goingCount = it.optInt("goingCount"),
            maybeCount = it.optInt("maybeCount"),
            myRsvp = it.optString("myRsvp"),
            invited = it.optBoolean("invited"),
        )
    }

    fun rsvpEvent(eventId: Long, status: String) {
        request("POST", "/events/$eventId/rsvp", JSONObject().put("status", status))
    }

    fun getNotes(): List<NoteItem> = request("GET", "/notes").getJSONArray("notes").objects().map {
        NoteItem(
            id = it.getLong("id"),
            authorId = it.optLong("authorId"),
            authorName = it.optString("authorName"),
            authorUsername = it.optString("authorUsername"),
            authorAvatarUrl = it.optString("authorAvatarUrl"),
            title = it.optString("title"),
            body = it.optString("body"),
            createdAt = it.optString("createdAt"),
            updatedAt = it.optString("updatedAt"),
            likeCount = it.optInt("likeCount"),
            likedByMe = it.optBoolean("likedByMe"),
            commentCount = it.optInt("commentCount"),
        )
    }

    /**
     * Shares parseLike with likePost, so a reply missing liked or likeCount throws, unlike the
     * lenient list fields.
     */
    fun likeNote(noteId: Long): LikeResult = parseLike(request("POST", "/notes/$noteId/like"))

    /**
     * The user's notifications and the pokes sent to them, each newest first.
     */
    fun getNotifications(): Pair<List<NotificationItem>, List<NativePokeItem>> {
        val reply = request("GET", "/notifications")
        val notifications = reply.getJSONArray("notifications").objects().map {
            // count defaults to 1, so a notification without a count stands for one event.
            NotificationItem(
                id = it.getLong("id"),
                type = it.optString("type"),
                message = it.optString("message"),
                actorName = it.optString("actorName"),
                actorAvatarUrl = it.optString("actorAvatarUrl"),
                createdAt = it.optString("createdAt"),
                targetUrl = it.optString("targetUrl"),
                read = it.optBoolean("read"),
                count = it.optInt("count", 1),
            )
        }
        // Both arrays must be present, or getJSONArray throws and no lists are returned.
        val pokes = reply.getJSONArray("pokes").objects().map {
            NativePokeItem(
                id = it.getLong("id"),
                fromName = it.optString("fromName"),
                fromAvatar = it.optString("fromAvatar"),
                createdAt = it.optString("createdAt"),
                responded = it.optBoolean("responded"),
            )
        }
        return notifications to pokes
    }

    /**
     * Serves both the profile's post list and a single post's detail.
     */
    private fun parsePost(post: JSONObject) = PostItem(
        id = post.getLong("id"),
        authorId = post.optLong("authorId"),
        authorName = post.optString("authorName"),
        authorUsername = post.optString("authorUsername"),
        authorAvatarUrl = post.optString("authorAvatarUrl"),
        wallOwnerName = post.optString("wallOwnerName"),
        wallOwnerUsername = post.optString("wallOwnerUsername"),
        body = post.optString("body"),
        imageUrl = post.optString("imageUrl"),
        createdAt = post.optString("createdAt"),
        likeCount = post.optInt("likeCount"),
        commentCount = post.optInt("commentCount"),
        likedByMe = post.optBoolean("likedByMe"),
    )

    private fun parseComments(reply: JSONObject) = reply.getJSONArray("comments").objects().map {
        CommentItem(it.optString("authorName"), it.optString("authorUsername"), it.optString("body"), it.optString("createdAt"))
    }

    /**
     * Strict getters: both fields are required in the reply.
     */
    private fun parseLike(reply: JSONObject) = LikeResult(reply.getBoolean("liked"), reply.getInt("likeCount"))

    /**
     * Reads the "friends" array, so it serves both the signed-in user's list and another user's.
     */
    private fun parseUsers(reply: JSONObject) = reply.getJSONArray("friends").objects().map {
        NativeUser(it.getLong("id"), it.optString("username"), it.optString("displayName"), it.optString("avatarUrl"))
    }

    private fun parseConversation(conversation: JSONObject) = ConversationSummary(
        id = conversation.getLong("id"),
        displayName = conversation.optString("displayName"),
        otherUserUsername = conversation.optString("otherUserUsername"),
        lastMessage = conversation.optString("lastMessage"),
        unreadCount = conversation.optInt("unreadCount"),
    )

    /**
     * Attachment URLs come back absolute, since the image loader has no server of its own.
     */
    private fun parseMessages(reply: JSONObject) = reply.getJSONArray("messages").objects().map {
        MessageItem(
            id = it.getLong("id"),
            senderId = it.optLong("senderId"),
            senderName = it.optString("senderName"),
            senderUsername = it.optString("senderUsername"),
            body = it.optString("body"),
            createdAt = it.optString("createdAt"),
            attachmentName = it.optString("attachmentName"),
            attachmentKind = it.optString("attachmentKind"),
            attachmentUrl = it.optString("attachmentUrl").let { url -> if (url.isBlank()) url else buildAbsoluteUrl(url) },
        )
    }

    /**
     * An index loop because org.json's JSONArray offers no list of objects; an element that is not
     * an object throws.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * Kotlin's toByteArray encodes UTF-8 by default, matching the declared charset.
     */
    private fun jsonPayload(body: JSONObject) = "application/json; charset=utf-8" to body.toString().toByteArray()

    /**
     * Lets callers pass a JSONObject directly as the body.
     */
    private fun request(method: String, path: String, body: JSONObject) = request(method, path, jsonPayload(body))

    /**
     * Reads the body fully before the finally block disconnects; an empty or non-JSON 2xx body
     * makes the JSONObject constructor throw.
     */
    private fun request(method: String, path: String, payload: Pair<String, ByteArray>? = null): JSONObject {
        val connection = send(method, buildAbsoluteUrl(path), payload, withSession = true)
        try {
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Opens the request and returns the connection of a 2xx reply; any other reply throws.
     */
    private fun send(method: String, url: String, payload: Pair<String, ByteArray>?, withSession: Boolean): HttpURLConnection {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "JacebookAndroid/2.0")
        }
        // Both cookies go in one Cookie header, and the CSRF value is repeated in X-CSRF-Token;
        // missing values become empty strings instead of dropping the headers.
        if (withSession) {
            val session = preferences.getString("session_cookie", null).orEmpty()
            val csrf = preferences.getString("csrf_cookie", null).orEmpty()
            connection.setRequestProperty("Cookie", "session=$session; csrf_token=$csrf")
            connection.setRequestProperty("X-CSRF-Token", csrf)
        }
        if (payload != null) {
            // The body must be written before responseCode is read, since reading the code sends
            // the request.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", payload.first)
            connection.outputStream.use { it.write(payload.second) }
        }
        // Blocks until the status line arrives, or throws on network failure or timeout.
        val code = connection.responseCode
        if (code !in 200..299) {
            // errorStream is null when there is no error body, which becomes an empty message.
            val reply = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            // Example: a 503 with no body gives an empty message, and a body of {"error":"x"}
            // gives "x"; a body that is not JSON also gives empty.
            throw ApiException(runCatching { JSONObject(reply).optString("error") }.getOrDefault(""))
        }
        // The caller now owns the connection and must disconnect it after reading, as request and
        // login do.
        return connection
    }
}
