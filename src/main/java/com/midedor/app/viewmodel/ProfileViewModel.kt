/*
 * Holds the profile screen's state as one ProfileUiState in Compose state and replaces it with
 * copies as use case calls finish. Each public action launches a coroutine in viewModelScope, sets
 * its own busy flag, clears the error, then folds the use case Result into either new data or the
 * error message. Each copy is taken from the current uiState, so fields written by other running
 * actions are kept. The profile loads on construction; sessions load only when loadSessions is
 * called.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.domain.usecase.auth.DeleteSessionUseCase
import com.midedor.shared.domain.usecase.auth.GetSessionsUseCase
import com.midedor.shared.domain.usecase.profile.GetProfileUseCase
import com.midedor.shared.domain.usecase.profile.UpdateProfileUseCase
import kotlinx.coroutines.launch

/**
 * ViewModel для профиля пользователя + управление сессиями
 */
class ProfileViewModel(
    private val getProfileUseCase: GetProfileUseCase,
    private val updateProfileUseCase: UpdateProfileUseCase,
    private val getSessionsUseCase: GetSessionsUseCase,
    private val deleteSessionUseCase: DeleteSessionUseCase,
) : ViewModel() {

    /**
     * Snapshot state, so composables reading it recompose on every assignment; only this class can
     * assign it.
     */
    var uiState by mutableStateOf(ProfileUiState())
        private set

    /**
     * Starts the profile fetch as soon as the view model is created, so the screen does not have
     * to ask for it.
     */
    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            uiState = uiState.copy(loadingProfile = true, error = null)
            getProfileUseCase().fold(
                onSuccess = { user ->
                    uiState = uiState.copy(
                        profile = user,
                        loadingProfile = false,
                    )
                },
                onFailure = { error ->
                    uiState = uiState.copy(
                        loadingProfile = false,
                        error = error.message,
                    )
                },
            )
        }
    }

    /**
     * Null arguments go to the use case unchanged; what a null field means there is up to the use
     * case.
     */
    fun updateProfile(name: String? = null, statusText: String? = null) {
        viewModelScope.launch {
            // saveSuccess is reset first so a true left from an earlier save does not stand for
            // this one.
            uiState = uiState.copy(savingProfile = true, error = null, saveSuccess = false)
            updateProfileUseCase(name, statusText).fold(
                onSuccess = { user ->
                    uiState = uiState.copy(
                        profile = user,
                        savingProfile = false,
                        saveSuccess = true,
                    )
                },
                onFailure = { error ->
                    uiState = uiState.copy(
                        savingProfile = false,
                        error = error.message,
                    )
                },
            )
        }
    }

    fun loadSessions() {
        viewModelScope.launch {
            uiState = uiState.copy(loadingSessions = true, error = null)
            getSessionsUseCase().fold(
                onSuccess = { sessions ->
                    uiState = uiState.copy(
                        loadingSessions = false,
                        sessions = sessions,
                    )
                },
                onFailure = { error ->
                    uiState = uiState.copy(
                        loadingSessions = false,
                        error = error.message,
                    )
                },
            )
        }
    }

    /**
     * deletingSessionId holds one id, the session being ended, for per-row progress.
     */
    fun deleteSession(sessionId: String) {
        viewModelScope.launch {
            uiState = uiState.copy(deletingSessionId = sessionId, error = null)
            // On success the list is trimmed locally rather than reloaded, e.g. sessions [a, b, c]
            // with b deleted become [a, c].
            deleteSessionUseCase(sessionId).fold(
                onSuccess = {
                    // Убираем из списка локально
                    uiState = uiState.copy(
                        deletingSessionId = null,
                        sessions = uiState.sessions.filter { it.id != sessionId },
                    )
                },
                onFailure = { error ->
                    uiState = uiState.copy(
                        deletingSessionId = null,
                        error = error.message,
                    )
                },
            )
        }
    }

    /**
     * Удалить все сессии кроме текущей
     */
    fun deleteAllOtherSessions() {
        viewModelScope.launch {
            // Only sessions already in the list are covered; with an empty or unloaded list
            // nothing is deleted and only the reload runs.
            val otherSessions = uiState.sessions.filter { !it.isCurrent }
            // loadingSessions doubles as the busy flag for the bulk delete and stays true through
            // the reload.
            uiState = uiState.copy(loadingSessions = true, error = null)
            var hasError = false
            for (session in otherSessions) {
                // Deletes run one after another and a failure does not stop the loop; hasError
                // only records that at least one failed.
                deleteSessionUseCase(session.id).onFailure { hasError = true }
            }
            // Перезагружаем список. The reload clears the error as it starts, so a partial failure
            // is reported after it has begun.
            loadSessions()
            // If the reload itself fails later, its message replaces this one.
            if (hasError) {
                uiState = uiState.copy(error = "Не удалось завершить некоторые сессии")
            }
        }
    }

    /**
     * Drops only the message; busy flags, data and saveSuccess are left as they are.
     */
    fun clearError() {
        uiState = uiState.copy(error = null)
    }
}
