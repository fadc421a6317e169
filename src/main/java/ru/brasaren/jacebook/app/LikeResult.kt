/*
 * Pairs a liked flag with a like count as one value.
 */
package ru.brasaren.jacebook.app

data class LikeResult(
    val liked: Boolean,
    val likeCount: Int,
)
