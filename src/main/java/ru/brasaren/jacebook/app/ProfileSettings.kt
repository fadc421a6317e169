/*
 * Holds profile fields, all as strings; only birthday has a default, so it may be omitted when
 * constructing.
 */
package ru.brasaren.jacebook.app

data class ProfileSettings(
    val displayName: String,
    val bio: String,
    val gender: String,
    val language: String,
    val bannerColor: String,
    val avatarUrl: String,
    val relationshipStatus: String,
    val birthday: String = "",
)
