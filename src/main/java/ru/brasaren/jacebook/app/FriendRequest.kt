/*
 * Immutable friend request value; id and friendshipId are held as separate fields.
 */
package ru.brasaren.jacebook.app

data class FriendRequest(
    val id: Long,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val friendshipId: Long
)
