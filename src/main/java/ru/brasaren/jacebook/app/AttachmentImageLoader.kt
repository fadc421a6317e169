package ru.brasaren.jacebook.app

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches an attachment image off the main thread, sending the session cookie, and shows it in
 * the view. A failed fetch leaves the view as it was.
 */
object AttachmentImageLoader {
    fun loadInto(imageView: ImageView, url: String, cookieHeader: String) {
        // A recycled row may be bound to another message before this load ends; the tag tells.
        imageView.tag = url
        Thread {
            val bitmap = try {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    if (cookieHeader.isNotBlank()) {
                        setRequestProperty("Cookie", cookieHeader)
                    }
                }
                try {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                null
            }
            if (bitmap != null) {
                imageView.post {
                    if (imageView.tag == url) {
                        imageView.setImageBitmap(bitmap)
                        imageView.visibility = View.VISIBLE
                    }
                }
            }
        }.start()
    }
}
