/*
 * Signs in through AuthRepository; the tests pass either an e-mail or a phone number as the
 * identifier.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.repository.AuthRepository

class LoginUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(identifier: String, password: String): Result<AuthResponse> =
        authRepository.login(identifier, password)
}
