/*
 * Polls the repository for an issued password on a fixed interval and passes acknowledgements
 * through.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CheckPendingCredentialsUseCase(private val authRepository: AuthRepository) {
    suspend fun acknowledge(userId: String) {
        // Its Result is dropped, so a failure goes unreported.
        authRepository.acknowledgeCredentials(userId)
    }

    /** Emits null while no issued password waits for the user. */
    fun poll(userId: String, intervalMs: Long): Flow<PendingCredentials?> = flow {
        // Runs until the collector cancels; the first check happens at once.
        while (true) {
            emit(authRepository.getPendingCredentials(userId))
            delay(intervalMs)
        }
    }
}
