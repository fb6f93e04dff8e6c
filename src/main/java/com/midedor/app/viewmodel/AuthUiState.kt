/*
 * Holds authentication screen state as an immutable snapshot, and its defaults describe an idle,
 * signed-out, non-guest session.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.User

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val user: User? = null,
    val isLoggedIn: Boolean = false,
    val isPending: Boolean = false,
    val isGuest: Boolean = false,
    val pendingCredentials: PendingCredentials? = null,
)
