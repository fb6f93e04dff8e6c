/*
 * Notification preferences. Every switch defaults to on and mutedChannels defaults to empty, so a
 * no-argument instance allows all notifications.
 */
package com.midedor.shared.domain.model

data class NotificationSettings(
    val pushEnabled: Boolean = true,
    val notifyNewPosts: Boolean = true,
    val notifyChatMessages: Boolean = true,
    val notifyReactions: Boolean = true,
    val notifyComments: Boolean = true,
    val mutedChannels: List<String> = emptyList()
)
