/*
 * Wraps the admin user endpoints. Each call sends a request on ApiClient's shared Ktor client and
 * decodes the JSON body into a UserDto or a list of them.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.UserDto
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post

class AdminApi(private val apiClient: ApiClient) {

    suspend fun getUsers(): List<UserDto> =
        apiClient.httpClient.get("/api/v1/admin/users").body()

    suspend fun getUser(userId: String): UserDto =
        apiClient.httpClient.get("/api/v1/admin/users/$userId").body()

    /** The server issues the user's password and delivers it outside the app. */
    suspend fun verifyUser(userId: String): UserDto =
        apiClient.httpClient.post("/api/v1/admin/users/$userId/verify").body()

    suspend fun rejectUser(userId: String): UserDto =
        apiClient.httpClient.post("/api/v1/admin/users/$userId/reject").body()
}
