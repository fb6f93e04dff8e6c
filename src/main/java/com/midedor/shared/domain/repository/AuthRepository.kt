package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User

/**
 * Sign-in state: the tokens and the signed-in user are kept across restarts.
 */
interface AuthRepository {
    suspend fun login(identifier: String, password: String): Result<AuthResponse>
    suspend fun register(name: String, identifier: String): Result<User>
    suspend fun logout()
    suspend fun isLoggedIn(): Boolean
    suspend fun getStoredUser(): User?
    /** Fetches the signed-in user from the server and stores its new status. */
    suspend fun getCurrentUser(): Result<User>
    /** Null while no issued password waits for the user. */
    suspend fun getPendingCredentials(userId: String): PendingCredentials?
    suspend fun acknowledgeCredentials(userId: String): Result<Unit>
    suspend fun getSessions(): Result<List<Session>>
    suspend fun deleteSession(sessionId: String): Result<Unit>
}
