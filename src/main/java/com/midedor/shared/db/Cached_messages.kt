/*
 * Holds one Cached_messages row as plain values; nullable properties may be empty, while the
 * timestamps stay strings and is_deleted stays a Long rather than a Boolean.
 */
package com.midedor.shared.db

/**
 * As a data class, two instances with the same fields compare equal.
 */
data class Cached_messages(
    val id: String,
    val channel_id: String,
    val sender_id: String,
    val sender_name: String,
    val sender_avatar_url: String?,
    val content: String?,
    val type: String,
    val media_url: String?,
    val media_metadata: String?,
    val reply_to_id: String?,
    val reply_to_sender: String?,
    val reply_to_preview: String?,
    val tags: String?,
    val reactions: String?,
    val status: String,
    val created_at: String,
    val edited_at: String?,
    val is_deleted: Long,
    val cached_at: String,
)
