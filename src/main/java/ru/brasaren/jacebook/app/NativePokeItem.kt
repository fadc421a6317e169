/*
 * One poke with sender name, avatar, time and a responded flag.
 */
package ru.brasaren.jacebook.app

data class NativePokeItem(
    val id: Long,
    val fromName: String,
    val fromAvatar: String,
    val createdAt: String,
    val responded: Boolean,
)
