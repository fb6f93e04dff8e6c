/*
 * Serializable message summary; only messageId is renamed, to the message_id key, and
 * contentPreview may be absent.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplyInfoDto(
    @SerialName("message_id") val messageId: String,
    val senderName: String,
    val contentPreview: String? = null
)
