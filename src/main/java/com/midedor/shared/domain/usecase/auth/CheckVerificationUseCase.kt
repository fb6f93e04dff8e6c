package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CheckVerificationUseCase(private val authRepository: AuthRepository) {
    /** The signed-in user as the server has it now. */
    suspend operator fun invoke(): Result<User> = authRepository.getCurrentUser()

    /** Asks again every intervalMs; a failed check is skipped and the next one still runs. */
    fun poll(intervalMs: Long): Flow<User> = flow {
        while (true) {
            invoke().onSuccess { emit(it) }
            delay(intervalMs)
        }
    }
}
