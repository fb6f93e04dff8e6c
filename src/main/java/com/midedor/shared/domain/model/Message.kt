/*
 * Immutable chat message. Every field except id, channelId, senderId, senderName and createdAt has
 * a default, so a plain text message in SENT status needs only those five values.
 */
package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

data class Message(
    val id: String,
    val channelId: String,
    val senderId: String,
    val senderName: String,
    val senderAvatarUrl: String? = null,
    val content: String? = null,
    val type: MessageType = MessageType.TEXT,
    val mediaUrl: String? = null,
    val mediaMetadata: MediaMetadata? = null,
    val replyTo: ReplyInfo? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val tags: List<String> = emptyList(),
    val status: MessageStatus = MessageStatus.SENT,
    val createdAt: Instant,
    val editedAt: Instant? = null,
    val isDeleted: Boolean = false,
    val isMine: Boolean = false,
    val localId: String? = null
) {
    /**
     * True only for PENDING; FAILED and every other status read false.
     */
    val isPending: Boolean get() = status == MessageStatus.PENDING
}
