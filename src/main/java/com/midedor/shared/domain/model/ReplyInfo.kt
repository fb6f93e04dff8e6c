/*
 * Identifies a replied-to message; contentPreview may be null but must always be passed.
 */
package com.midedor.shared.domain.model

data class ReplyInfo(
    val messageId: String,
    val senderName: String,
    val contentPreview: String?,
)
