/*
 * Describes one chat message as exchanged with the API through kotlinx.serialization, where fields
 * with defaults may be missing from the JSON.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageDto(
    val id: String,
    val channelId: String,
    val senderId: String,
    val sender: MessageSenderDto? = null,
    val content: String? = null,
    val type: String = "text",
    val mediaUrl: String? = null,
    val mediaMetadata: MediaMetadataDto? = null,
    val tags: List<String> = emptyList(),
    val replyToId: String? = null,
    val replyTo: ReplyInfoDto? = null,
    val reactions: List<MessageReactionDto> = emptyList(),
    val createdAt: String,
    val editedAt: String? = null,
    val deletedAt: String? = null
) {
    // Serialized, but kept out of equals/hashCode/toString/copy.
    var isMine: Boolean = false
        /**
         * The setter is private, so only code inside this class can change isMine, which starts
         * false.
         */
        private set

    /**
     * Falls back to "Unknown" when no sender name is available.
     */
    val senderName: String get() = sender?.name ?: "Unknown"
    val senderAvatarUrl: String? get() = sender?.avatarUrl
    /**
     * Deletion is judged only by whether deletedAt is set, not by content.
     */
    val isDeleted: Boolean get() = deletedAt != null
}
