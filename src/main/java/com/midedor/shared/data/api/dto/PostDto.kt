/*
 * Carries posts and comments as the server sends them in JSON. Fields with defaults may be absent
 * from the payload, but fields without them, such as id, body and authorName, must be present or
 * decoding fails.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostDto(
    val id: String,
    val title: String? = null,
    val body: String,
    val authorName: String,
    val authorAvatarUrl: String? = null,
    val mediaUrls: List<String> = emptyList(),
    val pinned: Boolean = false,
    val isMethodologyBlock: Boolean = false,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val isLiked: Boolean = false,
    val publishedAt: String? = null,
    val createdAt: String? = null,
)

@Serializable
data class CommentDto(
    val id: String,
    val postId: String? = null,
    val userName: String,
    val userAvatarUrl: String? = null,
    val text: String,
    val createdAt: String,
    val isMine: Boolean = false,
)
