package com.midedor.shared.db

/**
 * The single signed-in row; verification_status is the lowercase enum name.
 */
data class Auth_tokens(
    val id: Long,
    val access_token: String,
    val refresh_token: String,
    val user_id: String,
    val user_name: String,
    val user_role: String,
    val verification_status: String,
    val updated_at: String,
)
