/*
 * Holds everything the chat room screen shows as one immutable value. This covers the channel's
 * messages and paging cursor, connection and typing state, the reply target, voice and video
 * recording progress, and in-chat search.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.repository.TypingUser

/**
 * The default currentMatchIndex of -1 lies outside any index of matchedMessageIds, which starts
 * empty.
 */
data class ChatRoomUiState(
    val channelName: String = "",
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val messages: List<Message> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val replyingTo: Message? = null,
    val isRecording: Boolean = false,
    /** Whole seconds since the recording started. */
    val recordingDuration: Long = 0L,
    /** Raw peak amplitudes, at most the last 50. */
    val amplitudes: List<Int> = emptyList(),
    val isSending: Boolean = false,
    val isVideoRecording: Boolean = false,
    val typingUsers: List<TypingUser> = emptyList(),
    val isSearchActive: Boolean = false,
    val searchQuery: String = "",
    val matchedMessageIds: List<String> = emptyList(),
    val currentMatchIndex: Int = -1,
)
