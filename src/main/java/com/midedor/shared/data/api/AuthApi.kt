/*
 * Wraps the authentication endpoints of the HTTP API in suspend functions, each sending one
 * request through the shared apiClient.httpClient and, where a value is returned, decoding the
 * response body into a DTO. No state is kept besides the client, so the calls can be made in any
 * order. Register and login route a single identifier into either the e-mail or the phone slot of
 * their request. getPendingCredentials turns any failure into null, and the calls returning Unit
 * discard the response.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.AcknowledgeCredentialsRequest
import com.midedor.shared.data.api.dto.AuthResponseDto
import com.midedor.shared.data.api.dto.ChangePasswordRequest
import com.midedor.shared.data.api.dto.LoginRequest
import com.midedor.shared.data.api.dto.PendingCredentialsDto
import com.midedor.shared.data.api.dto.RefreshRequest
import com.midedor.shared.data.api.dto.RegisterRequest
import com.midedor.shared.data.api.dto.RegisterResponseDto
import com.midedor.shared.data.api.dto.SessionDto
import com.midedor.shared.data.api.dto.TokensDto
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class AuthApi(private val apiClient: ApiClient) {

    suspend fun register(name: String, identifier: String): RegisterResponseDto {
        // Identifiers containing "@" are treated as e-mail, anything else as phone
        val isEmail = identifier.contains("@")
        return apiClient.httpClient
            .post("/api/v1/auth/register") {
                setBody(RegisterRequest(
                    name,
                    if (isEmail) identifier else null,
                    if (isEmail) null else identifier,
                ))
            }
            .body()
    }

    suspend fun getPendingCredentials(userId: String): PendingCredentialsDto? {
        return try {
            apiClient.httpClient
                .get("/api/v1/auth/pending-credentials") {
                    parameter("userId", userId)
                }
                .body<PendingCredentialsDto?>()
        } catch (_: Exception) {
            // Any exception thrown by the request or by body decoding becomes null, so callers get
            // the same result for a failure as for having no pending credentials.
            null
        }
    }

    suspend fun acknowledgeCredentials(userId: String) {
        apiClient.httpClient
            .post("/api/v1/auth/acknowledge-credentials") {
                setBody(AcknowledgeCredentialsRequest())
                // userId travels as a query parameter, while the JSON body object is sent
                // alongside it.
                parameter("userId", userId)
            }
    }

    suspend fun login(identifier: String, password: String): AuthResponseDto {
        // Identifiers containing "@" are treated as e-mail, anything else as phone
        val isEmail = identifier.contains("@")
        return apiClient.httpClient
            .post("/api/v1/auth/login") {
                setBody(LoginRequest(
                    if (isEmail) identifier else null,
                    if (isEmail) null else identifier,
                    password,
                ))
            }
            .body()
    }

    suspend fun refresh(refreshToken: String, configure: HttpRequestBuilder.() -> Unit = {}): TokensDto {
        return apiClient.httpClient
            .post("/api/v1/auth/refresh") {
                setBody(RefreshRequest(refreshToken))
                // configure runs after setBody, so a caller can add headers or override what was
                // set above; the default lambda changes nothing.
                configure()
            }
            .body()
    }

    suspend fun logout() {
        // The response is neither read nor checked here.
        apiClient.httpClient.post("/api/v1/auth/logout")
    }

    suspend fun getSessions(): List<SessionDto> {
        return apiClient.httpClient
            .get("/api/v1/auth/sessions")
            .body()
    }

    suspend fun deleteSession(sessionId: String) {
        apiClient.httpClient
            .delete("/api/v1/auth/sessions/$sessionId")
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        apiClient.httpClient
            .post("/api/v1/auth/change-password") {
                setBody(ChangePasswordRequest(
                    oldPassword,
                    newPassword,
                ))
            }
    }
}
