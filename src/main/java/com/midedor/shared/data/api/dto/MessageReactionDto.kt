/*
 * Serializable emoji reaction tally whose isReacted and users fields decode as false and an empty
 * list when those keys are missing.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionDto(
    val emoji: String,
    val count: Int,
    val isReacted: Boolean = false,
    val users: List<String> = emptyList()
)
