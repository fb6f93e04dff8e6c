/*
 * Drives the sign-in screens through one observable AuthUiState that each action replaces with a
 * modified copy. On creation it restores a stored session, shows the cached user's status, then
 * refreshes it from the verification check. Login, register and logout run in viewModelScope and
 * set isLoading before awaiting their use case. Status polling and credentials polling start and
 * stop together. The credentials poll needs a user id already in state.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.usecase.auth.CheckPendingCredentialsUseCase
import com.midedor.shared.domain.usecase.auth.CheckVerificationUseCase
import com.midedor.shared.domain.usecase.auth.LoginUseCase
import com.midedor.shared.domain.usecase.auth.LogoutUseCase
import com.midedor.shared.domain.usecase.auth.RegisterUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AuthViewModel(
    private val loginUseCase: LoginUseCase,
    private val registerUseCase: RegisterUseCase,
    private val logoutUseCase: LogoutUseCase,
    private val checkVerificationUseCase: CheckVerificationUseCase,
    private val checkPendingCredentialsUseCase: CheckPendingCredentialsUseCase,
    private val authRepository: AuthRepository,
    private val webSocketManager: WebSocketManager
) : ViewModel() {

    /**
     * Compose state. Each write swaps in a new copy, so readers always see one consistent
     * snapshot.
     */
    var uiState by mutableStateOf(AuthUiState())
        private set

    /**
     * Kept so that a new start cancels the previous poll instead of running two collectors.
     */
    private var statusPollingJob: Job? = null
    private var credentialsPollingJob: Job? = null

    init {
        checkAuthState()
    }

    private fun checkAuthState() {
        viewModelScope.launch {
            if (authRepository.isLoggedIn()) {
                val storedUser = authRepository.getStoredUser()
                if (storedUser != null) {
                    // The cached user is applied first so the UI has a status before the network
                    // check returns. A failed check leaves that cached status in place.
                    applyUserStatus(storedUser)

                    checkVerificationUseCase()
                        .onSuccess { freshUser ->
                            applyUserStatus(freshUser)
                        }
                }
            }
        }
    }

    /**
     * PENDING gives isLoggedIn false and isPending true. REJECTED makes both false. Any other
     * status gives isLoggedIn true and isPending false. isLoading, error and isGuest are left
     * untouched.
     */
    private fun applyUserStatus(user: User) {
        val isPending = user.verificationStatus == VerificationStatus.PENDING
        val isRejected = user.verificationStatus == VerificationStatus.REJECTED
        uiState = uiState.copy(
            user = user,
            isLoggedIn = !isPending && !isRejected,
            isPending = isPending
        )
    }

    fun login(identifier: String, password: String) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoading = true, error = null)
            loginUseCase(identifier, password)
                .onSuccess { response ->
                    val isPending = response.user.verificationStatus == VerificationStatus.PENDING
                    // Same mapping as applyUserStatus, repeated here so isLoading and isGuest are
                    // also cleared in the same copy.
                    val isRejected = response.user.verificationStatus == VerificationStatus.REJECTED
                    uiState = uiState.copy(
                        isLoading = false,
                        user = response.user,
                        isLoggedIn = !isPending && !isRejected,
                        isPending = isPending,
                        isGuest = false
                    )
                }
                .onFailure { error ->
                    uiState = uiState.copy(
                        isLoading = false,
                        error = error.message
                    )
                }
        }
    }

    fun register(name: String, identifier: String) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoading = true, error = null)
            // A new registration is shown as pending whatever status the returned user carries.
            registerUseCase(name, identifier)
                .onSuccess { user ->
                    uiState = uiState.copy(
                        isLoading = false,
                        user = user,
                        isLoggedIn = false,
                        isPending = true,
                        isGuest = false
                    )
                }
                .onFailure { error ->
                    uiState = uiState.copy(
                        isLoading = false,
                        error = error.message
                    )
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            uiState = uiState.copy(isLoading = true)
            // The socket is closed before the logout use case runs. The reset to defaults
            // afterwards also clears isLoading.
            webSocketManager.disconnect()
            logoutUseCase()
            uiState = AuthUiState()
        }
    }

    fun continueAsGuest() {
        // The user field is kept; only the flags change.
        uiState = uiState.copy(isGuest = true, isLoggedIn = false, isPending = false)
    }

    fun clearError() {
        uiState = uiState.copy(error = null)
    }

    fun dismissCredentials() {
        uiState = uiState.copy(pendingCredentials = null)
    }

    fun acknowledgeCredentials() {
        // With no user there is nothing to acknowledge, so the call does nothing and the
        // credentials stay shown.
        val userId = uiState.user?.id ?: return
        viewModelScope.launch {
            checkPendingCredentialsUseCase.acknowledge(userId)
            // Cleared only after acknowledge returns. dismissCredentials clears them without
            // calling the use case.
            uiState = uiState.copy(pendingCredentials = null)
        }
    }

    fun startStatusPolling() {
        stopStatusPolling()
        statusPollingJob = viewModelScope.launch {
            // Polls every 10000 ms. An upstream error is swallowed by catch, which completes the
            // flow, so polling stops silently until it is started again.
            checkVerificationUseCase.poll(10000L)
                .onEach { user ->
                    applyUserStatus(user)
                }
                .catch { }
                .collect()
        }

        // Tied to status polling, so stopStatusPolling ends both.
        startCredentialsPolling()
    }

    fun stopStatusPolling() {
        statusPollingJob?.cancel()
        statusPollingJob = null
        stopCredentialsPolling()
    }

    private fun startCredentialsPolling() {
        stopCredentialsPolling()
        // With no user yet, credentials polling is skipped until a later startStatusPolling.
        val userId = uiState.user?.id ?: return
        credentialsPollingJob = viewModelScope.launch {
            checkPendingCredentialsUseCase.poll(userId, 10000L)
                .onEach { credentials ->
                    uiState = uiState.copy(pendingCredentials = credentials)
                }
                .catch { }
                .collect()
        }
    }

    private fun stopCredentialsPolling() {
        credentialsPollingJob?.cancel()
        credentialsPollingJob = null
    }
}
