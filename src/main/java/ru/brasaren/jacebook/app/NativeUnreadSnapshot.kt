/*
 * Unread counts for messages, activity and friends; total() sums all three.
 */
package ru.brasaren.jacebook.app

data class NativeUnreadSnapshot(
    val messages: Int,
    val activity: Int,
    val friends: Int,
) {
    fun total(): Int = messages + activity + friends
}
