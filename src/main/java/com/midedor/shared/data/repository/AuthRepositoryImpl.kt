/*
 * Implements sign-in, sign-out and session queries against AuthApi and ProfileApi. It keeps two
 * local copies of the signed-in state: tokens in tokenStorage, and a database row holding the
 * tokens and user fields. login and getCurrentUser refresh that row through storeUser, logout
 * clears both stores, and after each token change the Ktor bearer plugin's cached tokens are
 * dropped. Most calls wrap failures in Result through runCatching; logout swallows the server's
 * failure, and getPendingCredentials lets exceptions propagate.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.AuthApi
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.AuthRepository
import io.ktor.client.plugins.auth.authProvider
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import kotlinx.datetime.Clock

/**
 * Tokens live in the ApiClient's TokenStorage; the signed-in user lives in the auth_tokens row.
 */
class AuthRepositoryImpl(
    private val apiClient: ApiClient,
    private val authApi: AuthApi,
    private val profileApi: ProfileApi,
    private val database: MidedorDatabase,
) : AuthRepository {

    /**
     * These are getters, so each use reads apiClient.tokenStorage and the database queries afresh
     * rather than holding them in a field.
     */
    private val tokenStorage get() = apiClient.tokenStorage
    private val queries get() = database.midedorDbQueries

    override suspend fun login(identifier: String, password: String): Result<AuthResponse> = runCatching {
        val response = authApi.login(identifier, password).toDomain()
        tokenStorage.saveAccessToken(response.accessToken)
        tokenStorage.saveRefreshToken(response.refreshToken)
        // The bearer plugin caches the tokens it loaded; the next request must load these.
        clearCachedBearer()
        // Must follow the two saves, because storeUser reads the tokens back from tokenStorage
        // into the row.
        storeUser(response.user)
        response
    }

    override suspend fun register(name: String, identifier: String): Result<User> = runCatching {
        authApi.register(name, identifier).toDomain()
    }

    override suspend fun logout() {
        // The server call may fail offline; the local sign-out happens regardless.
        runCatching { authApi.logout() }
        // Tokens, the cached row and the bearer cache are all cleared, so isLoggedIn returns false
        // afterwards.
        tokenStorage.clearAll()
        queries.clearAuthTokens()
        clearCachedBearer()
    }

    override suspend fun isLoggedIn(): Boolean =
        tokenStorage.getAccessToken() != null && queries.getAuthTokens().executeAsOneOrNull() != null

    /**
     * Built from the cached row alone, without a network call; User fields the row lacks take
     * their defaults.
     */
    override suspend fun getStoredUser(): User? =
        queries.getAuthTokens().executeAsOneOrNull()?.let { row ->
            User(
                id = row.user_id,
                name = row.user_name,
                role = UserRole.fromString(row.user_role),
                verificationStatus = VerificationStatus.fromString(row.verification_status),
            )
        }

    override suspend fun getCurrentUser(): Result<User> = runCatching {
        // The row is updated only when one already exists, so a profile fetch after logout does
        // not restore the signed-in state.
        profileApi.getProfile().toDomain().also { user ->
            if (queries.getAuthTokens().executeAsOneOrNull() != null) storeUser(user)
        }
    }

    /**
     * Returns null both when the server returns none and when hasPendingPassword is false.
     */
    override suspend fun getPendingCredentials(userId: String): PendingCredentials? =
        authApi.getPendingCredentials(userId)?.takeIf { it.hasPendingPassword }?.toDomain()

    override suspend fun acknowledgeCredentials(userId: String): Result<Unit> = runCatching {
        authApi.acknowledgeCredentials(userId)
    }

    override suspend fun getSessions(): Result<List<Session>> = runCatching {
        authApi.getSessions().map { it.toDomain() }
    }

    override suspend fun deleteSession(sessionId: String): Result<Unit> = runCatching {
        authApi.deleteSession(sessionId)
    }

    private fun storeUser(user: User) {
        // role and verificationStatus are written as lowercase enum names, the form that
        // fromString reads back in getStoredUser.
        queries.saveAuthTokens(
            access_token = tokenStorage.getAccessToken() ?: "",
            refresh_token = tokenStorage.getRefreshToken() ?: "",
            user_id = user.id,
            user_name = user.name,
            user_role = user.role.name.lowercase(),
            verification_status = user.verificationStatus.name.lowercase(),
            updated_at = Clock.System.now().toString(),
        )
    }

    private fun clearCachedBearer() {
        apiClient.httpClient.authProvider<BearerAuthProvider>()?.clearToken()
    }
}
