package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

/**
 * role and verificationStatus are the lowercase enum names, for example "admin" and "pending".
 */
@Serializable
data class UserDto(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val statusText: String? = null,
    val role: String = "user",
    val verificationStatus: String = "pending",
    val createdAt: String? = null,
)
