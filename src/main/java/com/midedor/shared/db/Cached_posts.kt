/*
 * Carries one cached post row as plain values; pinned, is_methodology_block and is_liked are Long,
 * not Boolean, and both timestamps stay strings.
 */
package com.midedor.shared.db

data class Cached_posts(
    val id: String,
    val title: String?,
    val body: String,
    val author_name: String,
    val author_avatar_url: String?,
    val media_urls: String?,
    val pinned: Long,
    val is_methodology_block: Long,
    val likes_count: Long,
    val comments_count: Long,
    val is_liked: Long,
    val published_at: String,
    val cached_at: String,
)
