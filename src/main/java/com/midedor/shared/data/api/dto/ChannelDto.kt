package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

/**
 * DTO para representar un canal/sala de comunicación.
 */
@Serializable
data class ChannelDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val type: String = "public",
    val memberCount: Int = 0,
    val onlineCount: Int = 0,
    val unreadCount: Int = 0,
    val lastMessage: MessageDto? = null,
    // Configuración del canal - qué tipos de comunicación están permitidos
    val allowText: Boolean = true,
    val allowVoice: Boolean = true,
    val allowVideo: Boolean = true,
    val allowReactions: Boolean = true
)
