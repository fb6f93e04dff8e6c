/*
 * Carries a single flag telling whether a password is still pending.
 */
package com.midedor.shared.domain.model

data class PendingCredentials(
    val hasPendingPassword: Boolean,
)
