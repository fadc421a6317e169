/*
 * Shows a pull-to-refresh list of events and lets the user answer each one. refresh fetches the
 * list through NativeApi on a plain background thread, then posts the rows, the empty-state toggle
 * and the spinner reset back to the main thread. Rows come from the inner EventsAdapter, whose
 * RSVP tap calls onRsvp. onRsvp sends the new status and then calls refresh, so counts and labels
 * come from the server. Dates go through the companion's formatEventDate, which falls back to the
 * raw string.
 */
package ru.brasaren.jacebook.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class EventsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var emptyState: TextView

    /**
     * Built on first use, which happens inside a worker thread; lazy's default synchronized mode
     * creates it once even if two threads reach it.
     */
    private val api by lazy { NativeApi(this) }
    private val adapter = EventsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.loading_progress)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        list = findViewById(R.id.events_list)
        emptyState = findViewById(R.id.empty_state)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.events_title)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        swipeRefresh.setColorSchemeResources(R.color.jacebook_blue, R.color.jacebook_blue_dark)
        swipeRefresh.setOnRefreshListener { refresh() }

        // Loads once at creation; onResume below also reloads each time the screen returns to the
        // foreground.
        refresh()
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
        showLoading(true)
        // Network work stays off the main thread, and every view change is posted back with
        // runOnUiThread because views may only be touched there.
        Thread {
            try {
                val events = api.getEvents()
                runOnUiThread {
                    adapter.submit(events)
                    emptyState.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
                    emptyState.text = getString(R.string.empty_events)
                }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show() }
            } finally {
                runOnUiThread {
                    showLoading(false)
                    swipeRefresh.isRefreshing = false
                }
            }
        }.start()
    }

    /**
     * Sends the chosen status on a worker thread. Only when that call returns does it reload the
     * whole list, rather than editing one row. A failure shows a toast and leaves the list
     * unchanged.
     */
    private fun onRsvp(event: EventItem, status: String) {
        Thread {
            try {
                api.rsvpEvent(event.id, status)
                runOnUiThread { refresh() }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, R.string.main_page_error, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    inner class EventsAdapter : RecyclerView.Adapter<EventsAdapter.ViewHolder>() {
        private var items: List<EventItem> = emptyList()

        /**
         * Swaps in the new list and redraws every row; no diffing is done.
         */
        fun submit(items: List<EventItem>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_event, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val title: TextView = view.findViewById(R.id.event_title)
            private val date: TextView = view.findViewById(R.id.event_date)
            private val location: TextView = view.findViewById(R.id.event_location)
            private val going: TextView = view.findViewById(R.id.event_going)
            private val rsvp: TextView = view.findViewById(R.id.event_rsvp)

            fun bind(item: EventItem) {
                title.text = item.title
                date.text = formatEventDate(item.eventDate)
                location.text = item.location
                location.visibility = if (item.location.isNotBlank()) View.VISIBLE else View.GONE
                going.text = "${item.goingCount} going · ${item.maybeCount} maybe"
                rsvp.text = when (item.myRsvp) {
                    "going" -> "Going"
                    "maybe" -> "Maybe"
                    else -> "RSVP"
                }
                // Answered rows (going or maybe) get the first ARGB color, and all others get the
                // second.
                rsvp.setTextColor(
                    if (item.myRsvp == "going" || item.myRsvp == "maybe") 0xFF3B5998.toInt()
                    else 0xFF606770.toInt(),
                )
                rsvp.setOnClickListener {
                    // Tapping toggles the answer: going becomes declined, while maybe, declined or
                    // no answer becomes going.
                    val next = when (item.myRsvp) {
                        "going" -> "declined"
                        else -> "going"
                    }
                    this@EventsActivity.onRsvp(item, next)
                }
            }
        }
    }

    companion object {
        /**
         * Expects a timestamp with seconds and an offset such as Z or +02:00, read with the US
         * locale so parsing does not depend on device settings.
         */
        private val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        /**
         * Output follows the device locale: a short weekday, month and day, then a 12-hour time
         * with AM/PM.
         */
        private val displayFormat = SimpleDateFormat("EEE, MMM d 'at' h:mm a", Locale.getDefault())

        fun formatEventDate(dateStr: String): String {
            return try {
                // A null parse result and a thrown parse error both return the input unchanged, so
                // bad data shows as raw text instead of failing the bind.
                val parsed = inputFormat.parse(dateStr) ?: return dateStr
                displayFormat.format(parsed)
            } catch (_: Exception) {
                dateStr
            }
        }
    }
}
