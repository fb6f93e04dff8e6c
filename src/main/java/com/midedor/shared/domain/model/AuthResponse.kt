package com.midedor.shared.domain.model

/**
 * Respuesta de autenticación: tokens y usuario.
 */
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: User,
)
