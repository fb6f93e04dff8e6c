/*
 * Holds one Pending_messages row; content, media_url and reply_to_id may be null.
 */
package com.midedor.shared.db

data class Pending_messages(
    val local_id: String,
    val channel_id: String,
    val content: String?,
    val type: String,
    val media_url: String?,
    val reply_to_id: String?,
    val created_at: String,
)
