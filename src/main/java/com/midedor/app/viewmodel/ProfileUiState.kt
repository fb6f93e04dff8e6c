/*
 * Holds the profile screen's state: the loaded user, saving progress and result, and the session
 * list with the id of the session being deleted.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User

data class ProfileUiState(
    val loadingProfile: Boolean = false,
    val error: String? = null,
    val profile: User? = null,
    val savingProfile: Boolean = false,
    val saveSuccess: Boolean = false,
    val loadingSessions: Boolean = false,
    val sessions: List<Session> = emptyList(),
    val deletingSessionId: String? = null,
)
