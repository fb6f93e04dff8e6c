/*
 * Manages push tokens and notification channels for the app. A new token from onNewToken goes
 * through sendTokenToBackend into a coroutine on a scope owned by the service, which hands it to
 * ProfileRepository with the platform tag "android". A failed registration is only logged.
 * showNotification maps the "type" entry of the data map to one of three channel ids and logs the
 * result. ensureNotificationChannels registers the channels behind those same three ids.
 */
package com.midedor.app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import com.midedor.shared.domain.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * FCM Service for Марианна
 * Handles push notifications and token management
 */
class MidedorFirebaseService : KoinComponent {

    /**
     * Koin's inject() resolves the repository lazily, so the lookup first happens when a token is
     * sent.
     */
    private val profileRepository: ProfileRepository by inject()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later tokens can still
     * be sent.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private const val TAG = "MidedorFCM"
        const val CHANNEL_ID_DEFAULT = "midedor_default"
        const val CHANNEL_ID_CHAT = "midedor_chat"
        const val CHANNEL_ID_FEED = "midedor_feed"
    }

    /**
     * Called when a new FCM token is generated.
     */
    fun onNewToken(token: String) {
        Log.d(TAG, "New FCM token received")
        sendTokenToBackend(token)
    }

    /**
     * Registers the token for the signed-in user; a failure is only logged.
     */
    private fun sendTokenToBackend(token: String) {
        scope.launch {
            profileRepository.registerPushToken(token, "android")
                .onFailure { Log.w(TAG, "Push token not sent: ${it.message}") }
        }
    }

    /**
     * Picks a channel from the notification type and logs the notification.
     */
    fun showNotification(title: String, body: String, data: Map<String, String> = emptyMap()) {
        // The checks use prefixes and run in order. A type of "chat_message" picks the chat
        // channel, and "post_like" picks the feed channel. A missing type or "system" falls
        // through to the default channel.
        val channelId = when {
            data["type"]?.startsWith("chat") == true -> CHANNEL_ID_CHAT
            data["type"]?.startsWith("feed") == true || data["type"]?.startsWith("post") == true -> CHANNEL_ID_FEED
            else -> CHANNEL_ID_DEFAULT
        }

        Log.d(TAG, "showNotification: [$channelId] $title — $body")
    }

    /**
     * Create notification channels for Android 8+.
     */
    fun ensureNotificationChannels(manager: NotificationManager) {
        // The default and chat channels use high importance, while feed uses default importance.
        val channels = listOf(
            NotificationChannel(
                CHANNEL_ID_DEFAULT,
                "Марианна",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Основные уведомления" },
            NotificationChannel(
                CHANNEL_ID_CHAT,
                "Чаты",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Сообщения в чатах" },
            NotificationChannel(
                CHANNEL_ID_FEED,
                "Лента",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Новые публикации в ленте" },
        )

        // Android ignores importance changes when a channel with the same id already exists, so
        // repeated calls are harmless, but they won't alter existing importance.
        channels.forEach { channel ->
            manager.createNotificationChannel(channel)
        }
    }
}
