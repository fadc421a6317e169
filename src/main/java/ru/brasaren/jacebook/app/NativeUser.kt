/*
 * Holds a user's id, username, display name and avatar URL.
 */
package ru.brasaren.jacebook.app

data class NativeUser(
    val id: Long,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
)
