package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.repository.AuthRepository

/** The refresh itself runs inside ApiClient's bearer plugin. */
class RefreshTokenUseCase(private val authRepository: AuthRepository)
