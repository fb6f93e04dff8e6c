package com.midedor.shared.data.repository

import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.api.dto.toDto
import com.midedor.shared.domain.model.MediaUploadResponse
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.repository.ProfileRepository

class ProfileRepositoryImpl(
    private val profileApi: ProfileApi,
    private val mediaApi: MediaApi
) : ProfileRepository {

    override suspend fun getProfile(): Result<User> = runCatching {
        profileApi.getProfile().toDomain()
    }

    override suspend fun updateProfile(name: String?, statusText: String?): Result<User> = runCatching {
        profileApi.updateProfile(name, statusText).toDomain()
    }

    override suspend fun getNotificationSettings(): Result<NotificationSettings> = runCatching {
        profileApi.getNotificationSettings().toDomain()
    }

    override suspend fun updateNotificationSettings(
        settings: NotificationSettings
    ): Result<NotificationSettings> = runCatching {
        // The settings become a DTO on the way out, and the caller gets the server's response
        // rather than the input it passed.
        profileApi.updateNotificationSettings(settings.toDto()).toDomain()
    }

    override suspend fun registerPushToken(token: String, platform: String): Result<Unit> = runCatching {
        // Success carries no value here; only whether the call threw decides the Result.
        profileApi.registerPushToken(token, platform)
    }

    override suspend fun uploadAvatar(
        bytes: ByteArray,
        filename: String
    ): Result<MediaUploadResponse> = runCatching {
        mediaApi.uploadAvatar(bytes, filename).toDomain()
    }
}
