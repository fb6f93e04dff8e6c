/*
 * Declares profile, avatar upload, push token and notification settings operations, each
 * suspending and returning a Result.
 */
package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.MediaUploadResponse
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.User

interface ProfileRepository {
    suspend fun getProfile(): Result<User>
    /**
     * Both parameters default to null, so a caller may pass either one alone; the Result holds a
     * User.
     */
    suspend fun updateProfile(name: String? = null, statusText: String? = null): Result<User>
    suspend fun uploadAvatar(bytes: ByteArray, filename: String): Result<MediaUploadResponse>
    suspend fun registerPushToken(token: String, platform: String): Result<Unit>
    suspend fun getNotificationSettings(): Result<NotificationSettings>
    /**
     * Takes a whole NotificationSettings and returns settings in the Result rather than Unit.
     */
    suspend fun updateNotificationSettings(settings: NotificationSettings): Result<NotificationSettings>
}
