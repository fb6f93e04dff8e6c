/*
 * Registers with a name and an identifier but no password; the server issues the password later,
 * as registerWaitVerifiedThenLogIn shows.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.repository.AuthRepository

class RegisterUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(name: String, identifier: String): Result<User> =
        authRepository.register(name, identifier)
}
