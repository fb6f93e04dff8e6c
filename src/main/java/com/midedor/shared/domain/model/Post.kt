/*
 * Models a post where only id, body, authorName and publishedAt lack defaults, while counts start
 * at zero and flags at false.
 */
package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

data class Post(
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
    val publishedAt: Instant,
)
