/*
 * One emoji's reaction tally; count is not derived from users.
 */
package com.midedor.shared.domain.model

data class MessageReaction(
    val emoji: String,
    val count: Int,
    val isReacted: Boolean = false,
    val users: List<String> = emptyList()
)
