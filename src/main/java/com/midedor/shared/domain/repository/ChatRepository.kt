/*
 * Declares the chat operations the domain layer calls for channels, messages, reactions, read
 * receipts, typing and forwarding. Most suspend calls wrap their outcome in Result. The typing
 * calls and the non-suspend status update and local pending insert return no Result. Flows let
 * callers watch messages and typing per channel instead of fetching once. A pending message can be
 * stored locally with insertPendingMessageToDb and later pushed by syncPendingMessages for one
 * channel or syncAllPendingMessages for all. sendMessageWithAck takes a caller-chosen tempId and
 * returns the acknowledged Message.
 */
package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.PaginatedResponse
import kotlinx.coroutines.flow.Flow

/**
 * Domain-level chat repository contract.
 */
interface ChatRepository {
    suspend fun getChannels(): Result<List<Channel>>
    suspend fun getChannel(channelId: String): Result<Channel>
    /**
     * cursor defaults to null, so a caller can omit it.
     */
    suspend fun getMessages(channelId: String, cursor: String? = null): Result<PaginatedResponse<Message>>
    /**
     * content is nullable, so a caller may send a mediaUrl without text; type defaults to TEXT.
     */
    suspend fun sendMessage(channelId: String, content: String?, type: MessageType = MessageType.TEXT, mediaUrl: String? = null, replyToId: String? = null): Result<Unit>
    suspend fun editMessage(messageId: String, content: String): Result<Unit>
    suspend fun deleteMessage(messageId: String): Result<Unit>
    suspend fun reactToMessage(messageId: String, emoji: String): Result<Unit>
    suspend fun unreactToMessage(messageId: String, emoji: String): Result<Unit>
    suspend fun joinChannel(channelId: String): Result<Unit>
    suspend fun leaveChannel(channelId: String): Result<Unit>
    suspend fun updateReadReceipt(channelId: String, lastMessageId: String): Result<Unit>
    /**
     * Both typing calls return Unit rather than Result, so no success or failure value reaches the
     * caller.
     */
    suspend fun startTyping(channelId: String)
    suspend fun stopTyping(channelId: String)
    suspend fun forwardMessage(channelId: String, originalMessageId: String, forwardedFrom: String): Result<Unit>

    /**
     * Returns a Flow, so callers collect successive message lists rather than getting one Result.
     */
    fun observeMessages(channelId: String): Flow<List<Message>>
    /**
     * Limited to one channel, unlike syncAllPendingMessages.
     */
    suspend fun syncPendingMessages(channelId: String): Result<Unit>

    /** Sends a message and returns the acknowledged message. */
    suspend fun sendMessageWithAck(
        channelId: String, tempId: String, content: String?,
        type: MessageType = MessageType.TEXT, mediaUrl: String? = null, replyToId: String? = null,
    ): Result<Message>

    /** Update the stored status of a message (e.g. "failed"). */
    fun updateMessageStatus(messageId: String, status: String)

    /** Observe typing state per-channel. */
    fun observeTyping(channelId: String): Flow<List<TypingUser>>

    /** Sync ALL pending messages across all channels. */
    suspend fun syncAllPendingMessages(): Result<Unit>

    /** Store a pending message locally. */
    fun insertPendingMessageToDb(message: Message)
}
