/*
 * Exposes chat list state to Compose and fills it from the channels use case. Each step replaces
 * uiState with a modified copy, and only this class can assign it. loadChannels signals progress
 * through isLoading, while refresh uses isRefreshing and keeps the shown channels until new ones
 * arrive.
 */
package com.midedor.app.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.domain.usecase.chat.GetChannelsUseCase
import kotlinx.coroutines.launch

class ChatListViewModel(
    private val getChannelsUseCase: GetChannelsUseCase,
) : ViewModel() {

    var uiState by mutableStateOf(ChatListUiState())
        private set

    /** Загружает чаты, только если список пуст и загрузка ещё не идёт. */
    fun ensureLoaded() {
        // A successful load that returns no channels leaves the list empty, so later calls will
        // load again.
        if (uiState.channels.isEmpty() && !uiState.isLoading) {
            loadChannels()
        }
    }

    fun loadChannels() {
        viewModelScope.launch {
            // Clears any earlier error so it is not shown during the new load.
            uiState = uiState.copy(isLoading = true, error = null)
            getChannelsUseCase()
                .onSuccess { channels ->
                    Log.d("ChatList", "Loaded ${channels.size} channels")
                    uiState = uiState.copy(isLoading = false, channels = channels)
                }
                .onFailure { e ->
                    Log.e("ChatList", "Failed to load channels: ${e.javaClass.simpleName}: ${e.message}", e)
                    // Uses a fixed message when the exception has none.
                    uiState = uiState.copy(isLoading = false, error = e.message ?: "Не удалось загрузить чаты")
                }
        }
    }

    /** Не сбрасывает список — только выставляет isRefreshing. */
    fun refresh() {
        viewModelScope.launch {
            uiState = uiState.copy(isRefreshing = true, error = null)
            getChannelsUseCase()
                .onSuccess { channels ->
                    uiState = uiState.copy(isRefreshing = false, channels = channels)
                }
                .onFailure { e ->
                    val msg = e.message ?: ""
                    // Messages containing "Unauthorized" or "403" in any letter case are shown as
                    // a moderation notice, so "HTTP 403 Forbidden" becomes that notice.
                    val friendlyMsg = when {
                        msg.contains("Unauthorized", ignoreCase = true) ||
                        msg.contains("403", ignoreCase = true) ->
                            "Ваш аккаунт на модерации. Чаты будут доступны после верификации администратором."
                        else -> e.message ?: "Не удалось загрузить чаты"
                    }
                    // On failure the previous channels stay, and only the flag and the error
                    // change.
                    uiState = uiState.copy(isRefreshing = false, error = friendlyMsg)
                }
        }
    }
}
