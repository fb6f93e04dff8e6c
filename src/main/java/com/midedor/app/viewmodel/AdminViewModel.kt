/*
 * Backs the admin screens: it loads users from AdminApi, verifies or rejects them, and exposes the
 * outcome as one AdminUiState. Every action goes through request. request launches a coroutine in
 * viewModelScope, marks loading, then replaces the state with the block's result or with the
 * exception's message.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.data.api.AdminApi
import com.midedor.shared.data.api.dto.UserDto
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.VerificationStatus
import kotlinx.coroutines.launch

data class AdminUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val users: List<User> = emptyList(),
    val selectedUser: User? = null,
    val resultMessage: String? = null,
) {
    /**
     * Recomputed from users on each read, so the counts follow every list update.
     */
    val pendingCount: Int get() = users.count { it.verificationStatus == VerificationStatus.PENDING }
    val verifiedCount: Int get() = users.count { it.verificationStatus == VerificationStatus.VERIFIED }
}

class AdminViewModel(
    private val adminApi: AdminApi,
) : ViewModel() {

    var uiState by mutableStateOf(AdminUiState())
        private set

    fun loadUsers() = request { uiState.copy(users = adminApi.getUsers().map { it.toDomain() }) }

    fun loadUser(userId: String) = request { uiState.copy(selectedUser = adminApi.getUser(userId).toDomain()) }

    fun verifyUser(userId: String) = changeUser("Пользователь подтверждён") { adminApi.verifyUser(userId) }

    fun rejectUser(userId: String) = changeUser("Пользователь отклонён") { adminApi.rejectUser(userId) }

    /**
     * The user returned by the server replaces the entry with the same id in users and becomes
     * selectedUser. If no entry matches, the list is left unchanged.
     */
    private fun changeUser(message: String, call: suspend () -> UserDto) = request {
        val user = call().toDomain()
        uiState.copy(
            selectedUser = user,
            users = uiState.users.map { if (it.id == user.id) user else it },
            resultMessage = message,
        )
    }

    private fun request(block: suspend () -> AdminUiState) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoading = true, error = null)
            // block runs after the loading flag is set, so the uiState it copies already has
            // isLoading true and error null; the copy then clears isLoading.
            uiState = try {
                block().copy(isLoading = false)
            } catch (e: Exception) {
                uiState.copy(isLoading = false, error = e.message)
            }
        }
    }
}
