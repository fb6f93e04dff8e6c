/*
 * Fetches the session list from AuthRepository and returns its Result as it comes.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.repository.AuthRepository

class GetSessionsUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(): Result<List<Session>> = authRepository.getSessions()
}
