package ru.brasaren.jacebook.app

/**
 * The signed-in user's friends.
 */
data class FriendsData(
    val friends: List<NativeUser>,
)
