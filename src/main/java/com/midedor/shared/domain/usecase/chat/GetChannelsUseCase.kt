/*
 * Loads the channel list from ChatRepository and returns its Result unchanged.
 */
package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.repository.ChatRepository

class GetChannelsUseCase(private val chatRepository: ChatRepository) {
    suspend operator fun invoke(): Result<List<Channel>> = chatRepository.getChannels()
}
