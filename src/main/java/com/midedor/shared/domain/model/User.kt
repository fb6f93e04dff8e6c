package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

/**
 * Domain user model.
 */
data class User(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val statusText: String? = null,
    val role: UserRole = UserRole.USER,
    val verificationStatus: VerificationStatus = VerificationStatus.PENDING,
    val createdAt: Instant? = null,
)
