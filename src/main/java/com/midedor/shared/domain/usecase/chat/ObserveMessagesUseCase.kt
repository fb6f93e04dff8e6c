package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.repository.ChatRepository

/** ChatRoomViewModel observes the repository directly. */
class ObserveMessagesUseCase(private val chatRepository: ChatRepository)
