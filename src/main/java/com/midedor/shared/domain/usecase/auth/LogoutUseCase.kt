/*
 * Hands sign-out to AuthRepository.logout, which reports no result.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.repository.AuthRepository

class LogoutUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke() = authRepository.logout()
}
