package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TokensDto(
    val accessToken: String,
    val refreshToken: String,
)

@Serializable
data class AuthResponseDto(
    val tokens: TokensDto,
    val user: UserDto,
)

@Serializable
data class RegisterResponseDto(
    val user: UserDto,
)

/**
 * Set once an administrator has verified the user and issued a password that the user has not
 * acknowledged yet.
 */
@Serializable
data class PendingCredentialsDto(
    val hasPendingPassword: Boolean = false,
)

@Serializable
data class DeviceInfoDto(
    val platform: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val deviceName: String? = null,
)

@Serializable
data class SessionDto(
    val id: String,
    val deviceInfo: DeviceInfoDto? = null,
    val ipAddress: String? = null,
    val createdAt: String,
    val expiresAt: String,
    val isCurrent: Boolean = false,
)
