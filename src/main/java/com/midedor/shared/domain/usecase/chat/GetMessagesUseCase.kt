/*
 * Loads a page of a channel's messages from ChatRepository; the cursor defaults to null and is
 * passed through unchanged.
 */
package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.repository.ChatRepository

class GetMessagesUseCase(private val chatRepository: ChatRepository) {
    suspend operator fun invoke(channelId: String, cursor: String? = null): Result<PaginatedResponse<Message>> =
        chatRepository.getMessages(channelId, cursor)
}
