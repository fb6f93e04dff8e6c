/*
 * Defines the JSON request bodies for login, registration, token refresh, password change, read
 * receipts, comments and reactions, each serialised with kotlinx.serialization.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

/**
 * email and phone have no defaults, so every caller passes both explicitly, either of them
 * possibly null.
 */
@Serializable
data class LoginRequest(val email: String?, val phone: String?, val password: String)

@Serializable
data class RegisterRequest(val name: String, val email: String?, val phone: String?)

@Serializable
data class RefreshRequest(val refreshToken: String)

/** An empty acknowledgement; the user id travels in the query string. */
@Serializable
class AcknowledgeCredentialsRequest

@Serializable
data class ChangePasswordRequest(val oldPassword: String, val newPassword: String)

@Serializable
data class ReadReceiptRequest(val lastMessageId: String)

@Serializable
data class AddCommentRequest(val text: String)

@Serializable
data class ReactionRequest(val emoji: String)
