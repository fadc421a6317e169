/*
 * Runs the alerts screen. Each onResume starts refresh, which fetches notifications and pokes on a
 * new thread and hands both lists to the adapter on the UI thread. Taps come back through the
 * adapter's two callbacks. Poking back calls the server and then refreshes the whole list, so the
 * answered poke shows its new state. The up button only finishes the activity.
 */
package ru.brasaren.jacebook.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The user's pokes, then their notifications. A tap opens a notification's target or pokes back.
 */
class NotificationsActivity : AppCompatActivity() {
    private val api by lazy { NativeApi(this) }
    /**
     * Built at construction; its callbacks only run on taps, after onCreate has set up the views.
     */
    private val adapter = NotificationAdapter(::openTarget, ::pokeBack)

    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var list: RecyclerView
    private lateinit var emptyState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        list = findViewById(R.id.notifications_list)
        emptyState = findViewById(R.id.empty_state)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.alerts_title)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        progressBar.visibility = View.VISIBLE
        Thread {
            try {
                val (notifications, pokes) = api.getNotifications()
                runOnUiThread {
                    adapter.submit(notifications, pokes)
                    // Judged from the adapter's own count after submit rather than from either
                    // list alone.
                    emptyState.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show() }
            } finally {
                runOnUiThread { progressBar.visibility = View.GONE }
            }
        }.start()
    }

    private fun pokeBack(poke: NativePokeItem) {
        Thread {
            try {
                api.pokeBack(poke.id)
                // Refreshes instead of editing the row locally, so the list shows what the server
                // now reports for that poke.
                runOnUiThread { refresh() }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun openTarget(path: String) {
        // Notification targets are server paths, resolved against the stored server before
        // opening.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.buildAbsoluteUrl(path))))
    }
}
