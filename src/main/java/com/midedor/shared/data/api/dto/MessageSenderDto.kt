/*
 * Serializable sender record; avatarUrl and role fall back to null when the JSON omits them.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageSenderDto(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val role: String? = null,
)
