/*
 * Backs a RecyclerView of users. submit swaps in a whole new list, and each row shows the display
 * name and the username prefixed with @. Taps are reported through the callback passed in at
 * construction.
 */
package ru.brasaren.jacebook.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class UserListAdapter(
    private val onClick: (NativeUser) -> Unit,
) : RecyclerView.Adapter<UserListAdapter.ViewHolder>() {
    private var items: List<NativeUser> = emptyList()

    fun submit(items: List<NativeUser>) {
        this.items = items
        // No diff is computed, so every visible row is rebound after each submit.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_user, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], onClick)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val displayName: TextView = view.findViewById(R.id.user_display_name)
        private val username: TextView = view.findViewById(R.id.user_username)

        fun bind(item: NativeUser, onClick: (NativeUser) -> Unit) {
            displayName.text = item.displayName
            username.text = "@${item.username}"
            // The row layout's actions area is hidden on every bind, so tapping the whole row is
            // the only interaction.
            itemView.findViewById<View>(R.id.user_actions).visibility = View.GONE
            // A new listener is set on each bind and captures the current item, so a recycled row
            // reports the user it now shows.
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
