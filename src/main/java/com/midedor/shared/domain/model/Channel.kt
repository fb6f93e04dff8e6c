/*
 * Describes a chat channel. By default it is public, has zero counts and no last message, and
 * allows every permission.
 */
package com.midedor.shared.domain.model

data class Channel(
    val id: String,
    val name: String,
    val description: String? = null,
    val type: ChannelType = ChannelType.PUBLIC,
    val memberCount: Int = 0,
    val onlineCount: Int = 0,
    val unreadCount: Int = 0,
    val lastMessage: Message? = null,
    val permissions: ChannelPermissions = ChannelPermissions(),
)
