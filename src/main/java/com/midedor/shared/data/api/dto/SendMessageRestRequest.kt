/*
 * Serializable body for sending a message; every field has a default, so any key may be missing,
 * and type then falls back to "text".
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRestRequest(
    val content: String? = null,
    val type: String = "text",
    val mediaUrl: String? = null,
    val replyToId: String? = null,
    val mediaMetadata: MediaMetadataDto? = null,
)
