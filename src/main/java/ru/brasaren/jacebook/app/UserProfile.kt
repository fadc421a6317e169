/*
 * Holds one loaded profile: the user, friendship state, friend count, and a page of posts with its
 * paging state.
 */
package ru.brasaren.jacebook.app

data class UserProfile(
    val user: ProfileUser,
    val friendStatus: String,
    val friendCount: Int,
    val isOwnProfile: Boolean,
    val posts: List<PostItem>,
    val hasMorePosts: Boolean,
    val page: Int,
)
