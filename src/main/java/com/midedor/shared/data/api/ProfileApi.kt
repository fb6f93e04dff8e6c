/*
 * Wraps the current user's profile endpoints on ApiClient's shared Ktor client: reading and
 * updating the profile, reading and replacing notification settings, and registering a push token.
 * Request bodies are passed as maps or DTOs for the client to serialise, and responses are decoded
 * with body().
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.NotificationSettingsDto
import com.midedor.shared.data.api.dto.UserDto
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class ProfileApi(private val apiClient: ApiClient) {

    suspend fun getProfile(): UserDto =
        apiClient.httpClient.get("/api/v1/profile").body()

    suspend fun updateProfile(name: String?, statusText: String?): UserDto =
        apiClient.httpClient.put("/api/v1/profile") {
            // A null field is left unchanged by the server.
            setBody(mapOf("name" to name, "statusText" to statusText))
        }.body()

    suspend fun getNotificationSettings(): NotificationSettingsDto =
        apiClient.httpClient.get("/api/v1/profile/notifications").body()

    suspend fun updateNotificationSettings(settings: NotificationSettingsDto): NotificationSettingsDto =
        apiClient.httpClient.put("/api/v1/profile/notifications") {
            setBody(settings)
        }.body()

    suspend fun registerPushToken(token: String, platform: String) {
        // The response body is never decoded, and the function returns Unit.
        apiClient.httpClient.post("/api/v1/profile/push-token") {
            setBody(mapOf("token" to token, "platform" to platform))
        }
    }
}
