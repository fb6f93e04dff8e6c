/*
 * Declares the connection states, the events a WebSocketManager reports, and the serializable
 * payload shapes. WsIncomingMessage carries only the frame type that selects which event a frame
 * becomes. TypingUserDto and ChannelPermissionsDto are the payloads carried by TypingUpdate and
 * PermissionsUpdated.
 */
package com.midedor.shared.data.websocket

import com.midedor.shared.data.api.dto.MessageDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DISCONNECTED is the state that logout leaves behind, as logoutClearsTokensAndSocket checks.
 */
enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }

/**
 * What WebSocketManager reports: its own connection changes and each server frame it understood.
 */
sealed class WebSocketEvent {
    data object Connected : WebSocketEvent()
    data object Disconnected : WebSocketEvent()
    data object Reconnecting : WebSocketEvent()
    data class Error(val code: String, val message: String) : WebSocketEvent()
    data class NewMessage(val message: MessageDto) : WebSocketEvent()
    data class UpdatedMessage(val message: MessageDto) : WebSocketEvent()
    data class DeletedMessage(val messageId: String, val channelId: String) : WebSocketEvent()
    data class ReactionAdded(val messageId: String, val emoji: String, val userId: String) : WebSocketEvent()
    data class ReactionRemoved(val messageId: String, val emoji: String, val userId: String) : WebSocketEvent()
    data class TypingUpdate(val channelId: String, val typingUsers: List<TypingUserDto>) : WebSocketEvent()
    data class PresenceUpdate(val userId: String, val status: String) : WebSocketEvent()
    /**
     * Both fields may be null, so a ban can arrive without a channel or a reason.
     */
    data class UserBanned(val channelId: String?, val reason: String?) : WebSocketEvent()
    data class MessageBatch(val channelId: String, val messages: List<MessageDto>) : WebSocketEvent()
    data class PermissionsUpdated(val channelId: String, val permissions: ChannelPermissionsDto) : WebSocketEvent()
}

/** Only the frame's type is read here; the payload is parsed per type. */
@Serializable
data class WsIncomingMessage(val type: String)

/**
 * SerialName maps the snake_case JSON keys user_id and display_name onto these properties.
 */
@Serializable
data class TypingUserDto(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
)

/**
 * Each flag defaults to true, so a key missing from the JSON decodes as allowed.
 */
@Serializable
data class ChannelPermissionsDto(
    val allowText: Boolean = true,
    val allowVoice: Boolean = true,
    val allowVideo: Boolean = true,
    val allowReactions: Boolean = true,
)
