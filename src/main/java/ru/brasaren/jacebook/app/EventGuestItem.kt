/*
 * Holds a guest's user id, username, name and avatar URL as plain values.
 */
package ru.brasaren.jacebook.app

data class EventGuestItem(
    val userId: Long,
    val username: String,
    val name: String,
    val avatarUrl: String,
)
