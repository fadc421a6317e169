/*
 * Holds one event's fields as read-only values, with dates and RSVP state kept as strings and
 * counts as integers.
 */
package ru.brasaren.jacebook.app

data class EventItem(
    val id: Long,
    val creatorId: Long,
    val creatorName: String,
    val title: String,
    val description: String,
    val location: String,
    val eventDate: String,
    val createdAt: String,
    val goingCount: Int,
    val maybeCount: Int,
    val myRsvp: String,
    val invited: Boolean,
)
