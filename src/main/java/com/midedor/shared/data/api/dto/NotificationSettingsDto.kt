/*
 * Serializable notification preferences mapped to snake_case JSON keys; each flag defaults to true
 * and mutedChannels to an empty list, so any key missing from decoded JSON keeps that default.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingsDto(
    @SerialName("push_enabled")
    val pushEnabled: Boolean = true,

    @SerialName("notify_new_posts")
    val notifyNewPosts: Boolean = true,

    @SerialName("notify_chat_messages")
    val notifyChatMessages: Boolean = true,

    @SerialName("notify_reactions")
    val notifyReactions: Boolean = true,

    @SerialName("notify_comments")
    val notifyComments: Boolean = true,

    @SerialName("muted_channels")
    val mutedChannels: List<String> = emptyList(),
)
