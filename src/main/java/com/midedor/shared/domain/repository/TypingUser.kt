/*
 * A typing member, with plain property names instead of the DTO's serial names.
 */
package com.midedor.shared.domain.repository

data class TypingUser(val userId: String, val displayName: String)
