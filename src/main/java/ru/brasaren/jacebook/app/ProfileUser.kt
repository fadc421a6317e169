/*
 * Immutable user profile record with identity, appearance, gender, relationship status and partner
 * name and username, and creation time kept as a string.
 */
package ru.brasaren.jacebook.app

data class ProfileUser(
    val id: Long,
    val username: String,
    val displayName: String,
    val bio: String,
    val avatarUrl: String,
    val bannerColor: String,
    val gender: String,
    val relationshipStatus: String,
    val relationshipPartnerName: String,
    val relationshipPartnerUsername: String,
    val createdAt: String,
)
