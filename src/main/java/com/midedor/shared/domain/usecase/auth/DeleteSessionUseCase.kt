/*
 * Deletes one session by id through AuthRepository and returns its Result unchanged.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.repository.AuthRepository

class DeleteSessionUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(sessionId: String): Result<Unit> = authRepository.deleteSession(sessionId)
}
