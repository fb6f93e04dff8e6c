/*
 * Sends a message through ChatRepository. By default it is plain TEXT with no media and no reply.
 * The Result reports only success or failure, not the stored message.
 */
package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.repository.ChatRepository

class SendMessageUseCase(private val chatRepository: ChatRepository) {
    suspend operator fun invoke(
        channelId: String,
        content: String?,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        replyToId: String? = null,
    ): Result<Unit> = chatRepository.sendMessage(channelId, content, type, mediaUrl, replyToId)
}
