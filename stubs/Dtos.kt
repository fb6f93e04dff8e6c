// Stand-in for the app's server (a local replacement for https://server.example):
// the JSON shapes it sends and accepts (named Wire*/…Req so they never clash with the app's own DTO names).
package com.midedor.stub

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

val StubJson = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true; coerceInputValues = true }

@Serializable data class WireUser(
    val id: String, val name: String, val email: String?, val phone: String?, val avatarUrl: String?,
    val statusText: String?, val role: String, val verificationStatus: String, val createdAt: String?,
)
@Serializable data class WireTokens(val accessToken: String, val refreshToken: String)
@Serializable data class WireAuth(val tokens: WireTokens, val user: WireUser)
@Serializable data class WireRegistered(val user: WireUser)
@Serializable data class WirePending(val hasPendingPassword: Boolean)
@Serializable data class WireDevice(
    val platform: String?, val osVersion: String? = null, val appVersion: String? = null, val deviceName: String?,
)
@Serializable data class WireSession(
    val id: String, val deviceInfo: WireDevice?, val ipAddress: String?,
    val createdAt: String, val expiresAt: String, val isCurrent: Boolean,
)
@Serializable data class WirePost(
    val id: String, val title: String?, val body: String, val authorName: String, val authorAvatarUrl: String?,
    val mediaUrls: List<String>, val pinned: Boolean, val isMethodologyBlock: Boolean, val likesCount: Int,
    val commentsCount: Int, val isLiked: Boolean, val publishedAt: String?, val createdAt: String?,
)
@Serializable data class WireComment(
    val id: String, val postId: String, val userName: String, val userAvatarUrl: String?,
    val text: String, val createdAt: String, val isMine: Boolean,
)
@Serializable data class WirePage<T>(val data: List<T>, val nextCursor: String?, val hasMore: Boolean)
@Serializable data class WireChannel(
    val id: String, val name: String, val description: String?, val type: String = "public",
    val memberCount: Int, val onlineCount: Int, val unreadCount: Int, val lastMessage: WireMessage?,
    val allowText: Boolean, val allowVoice: Boolean, val allowVideo: Boolean, val allowReactions: Boolean,
)
@Serializable data class WireSender(val id: String, val name: String, val avatarUrl: String?, val role: String?)
@Serializable data class WireReply(@SerialName("message_id") val messageId: String, val senderName: String, val contentPreview: String?)
@Serializable data class WireReaction(val emoji: String, val count: Int, val isReacted: Boolean, val users: List<String>)
@Serializable data class WireMessage(
    val id: String, val channelId: String, val senderId: String, val sender: WireSender?, val content: String?,
    val type: String, val mediaUrl: String?, val mediaMetadata: JsonElement? = null, val tags: List<String> = emptyList(),
    val replyToId: String?, val replyTo: WireReply?, val reactions: List<WireReaction>, val createdAt: String,
    val editedAt: String?, val deletedAt: String?, val isMine: Boolean,
)
@Serializable data class WireNotifications(
    @SerialName("push_enabled") val pushEnabled: Boolean = true,
    @SerialName("notify_new_posts") val notifyNewPosts: Boolean = true,
    @SerialName("notify_chat_messages") val notifyChatMessages: Boolean = true,
    @SerialName("notify_reactions") val notifyReactions: Boolean = true,
    @SerialName("notify_comments") val notifyComments: Boolean = true,
    @SerialName("muted_channels") val mutedChannels: List<String> = emptyList(),
)
@Serializable data class WireUpload(val url: String, @SerialName("thumbnail_url") val thumbnailUrl: String? = null)
@Serializable data class WireError(val message: String)

// Request bodies: every field has a default; our own checks answer 400 for missing ones.
@Serializable data class RegisterReq(val name: String = "", val email: String? = null, val phone: String? = null)
@Serializable data class LoginReq(val email: String? = null, val phone: String? = null, val password: String = "")
@Serializable data class RefreshReq(val refreshToken: String = "")
@Serializable data class ChangePasswordReq(val oldPassword: String = "", val newPassword: String = "")
@Serializable data class ProfileReq(val name: String? = null, val statusText: String? = null)
@Serializable data class PushTokenReq(val token: String = "", val platform: String = "")
@Serializable data class EmojiReq(val emoji: String = "")
@Serializable data class TextReq(val text: String = "")
@Serializable data class ReadReq(val lastMessageId: String = "")
@Serializable data class SendReq(
    val content: String? = null, val type: String = "text", val mediaUrl: String? = null, val replyToId: String? = null,
    val mediaMetadata: JsonElement? = null,
)

// The seed file's shape (stubs/seed.json).
@Serializable data class Seed(val users: List<SeedUser>, val channels: List<SeedChannel>, val posts: List<SeedPost>)
@Serializable data class SeedUser(
    val id: String, val name: String, val email: String? = null, val phone: String? = null, val password: String? = null,
    val role: String = "user", val status: String = "verified", val statusText: String? = null, val at: String,
)
@Serializable data class SeedChannel(
    val id: String, val name: String, val description: String? = null, val allowText: Boolean = true,
    val allowVoice: Boolean = true, val allowVideo: Boolean = true, val allowReactions: Boolean = true,
    val messages: List<SeedMessage> = emptyList(),
)
@Serializable data class SeedMessage(
    val id: String, val from: String, val text: String, val at: String, val replyTo: String? = null,
    val reactions: Map<String, List<String>> = emptyMap(),
)
@Serializable data class SeedPost(
    val id: String, val title: String? = null, val body: String, val author: String, val at: String,
    val pinned: Boolean = false, val methodology: Boolean = false, val likes: List<String> = emptyList(),
    val comments: List<SeedComment> = emptyList(),
)
@Serializable data class SeedComment(val id: String, val from: String, val text: String, val at: String)
