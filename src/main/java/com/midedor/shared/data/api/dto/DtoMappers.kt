/*
 * Converts network DTOs into domain models for auth, sessions, posts, comments, chat, notification
 * settings and media uploads, plus one reverse mapping that turns notification settings back into
 * a DTO. The mappers nest: a channel maps its last message, a message maps its metadata, reply and
 * reactions, and metadata maps its link preview. Every timestamp string passes through
 * parseInstant, which returns Instant.DISTANT_PAST on bad input instead of throwing. A post's date
 * falls back from publishedAt to createdAt, and then to DISTANT_PAST when both are null.
 */
package com.midedor.shared.data.api.dto

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelPermissions
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.DeviceInfo
import com.midedor.shared.domain.model.LinkPreview
import com.midedor.shared.domain.model.MediaMetadata
import com.midedor.shared.domain.model.MediaUploadResponse
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReaction
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.model.ReplyInfo
import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus

import kotlinx.datetime.Instant

// --- Auth mappers ---

fun UserDto.toDomain(): User = User(
    id = id,
    name = name,
    email = email,
    phone = phone,
    avatarUrl = avatarUrl,
    statusText = statusText,
    role = UserRole.fromString(role),
    verificationStatus = VerificationStatus.fromString(verificationStatus),
    createdAt = createdAt?.let { parseInstant(it) },
)

fun AuthResponseDto.toDomain(): AuthResponse = AuthResponse(
    accessToken = tokens.accessToken,
    refreshToken = tokens.refreshToken,
    user = user.toDomain(),
)

/**
 * Keeps only the wrapped user from the registration response.
 */
fun RegisterResponseDto.toDomain(): User = user.toDomain()

fun PendingCredentialsDto.toDomain(): PendingCredentials = PendingCredentials(
    hasPendingPassword = hasPendingPassword,
)

// --- Session mappers ---

fun SessionDto.toDomain(): Session = Session(
    id = id,
    deviceInfo = deviceInfo?.toDomain(),
    ipAddress = ipAddress,
    createdAt = parseInstant(createdAt),
    expiresAt = parseInstant(expiresAt),
    isCurrent = isCurrent,
)

fun DeviceInfoDto.toDomain(): DeviceInfo = DeviceInfo(
    platform = platform,
    osVersion = osVersion,
    appVersion = appVersion,
    deviceName = deviceName,
)

// --- Content mappers ---

fun PostDto.toDomain(): Post = Post(
    id = id,
    title = title,
    body = body,
    authorName = authorName,
    authorAvatarUrl = authorAvatarUrl,
    mediaUrls = mediaUrls,
    pinned = pinned,
    isMethodologyBlock = isMethodologyBlock,
    likesCount = likesCount,
    commentsCount = commentsCount,
    isLiked = isLiked,
    publishedAt = (publishedAt ?: createdAt)?.let { parseInstant(it) } ?: Instant.DISTANT_PAST,
)

/**
 * A null postId becomes an empty string, so Comment always gets a non-null value. An unparseable
 * createdAt becomes DISTANT_PAST.
 */
fun CommentDto.toDomain(): Comment = Comment(
    id = id,
    postId = postId ?: "",
    userName = userName,
    userAvatarUrl = userAvatarUrl,
    text = text,
    createdAt = parseInstant(createdAt),
    isMine = isMine,
)

// --- Chat mappers ---

fun ChannelDto.toDomain(): Channel = Channel(
    id = id,
    name = name,
    description = description,
    type = ChannelType.fromString(type),
    memberCount = memberCount,
    onlineCount = onlineCount,
    unreadCount = unreadCount,
    lastMessage = lastMessage?.toDomain(),
    permissions = ChannelPermissions(
        allowText = allowText,
        allowVoice = allowVoice,
        allowVideo = allowVideo,
        allowReactions = allowReactions,
    ),
)

/**
 * Reactions are mapped one by one, keeping their order. A null editedAt stays null, while a
 * malformed createdAt or editedAt turns into DISTANT_PAST.
 */
fun MessageDto.toDomain(): Message = Message(
    id = id,
    channelId = channelId,
    senderId = senderId,
    senderName = senderName,
    senderAvatarUrl = senderAvatarUrl,
    content = content,
    type = MessageType.fromString(type),
    mediaUrl = mediaUrl,
    mediaMetadata = mediaMetadata?.toDomain(),
    replyTo = replyTo?.toDomain(),
    reactions = reactions.map { it.toDomain() },
    createdAt = parseInstant(createdAt),
    editedAt = editedAt?.let { parseInstant(it) },
    isDeleted = isDeleted,
    isMine = isMine,
)

/**
 * The server's durationMs is passed to duration unchanged, with no unit conversion. A null
 * linkPreview stays null.
 */
fun MediaMetadataDto.toDomain(): MediaMetadata {
    return MediaMetadata(
        duration = durationMs,
        waveform = waveform,
        thumbnailUrl = thumbnailUrl,
        width = width,
        height = height,
        fileSize = fileSize,
        forwardedFrom = forwardedFrom,
        originalMessageId = originalMessageId,
        fileName = fileName,
        mimeType = mimeType,
        transcription = transcription,
        linkPreview = linkPreview?.toDomain(),
    )
}

fun LinkPreviewDto.toDomain(): LinkPreview {
    return LinkPreview(
        url = url,
        title = title,
        description = description,
        image = image,
        siteName = siteName,
        domain = domain ?: url.substringAfter("://").substringBefore("/"),
    )
}

fun ReplyInfoDto.toDomain(): ReplyInfo = ReplyInfo(
    messageId = messageId,
    senderName = senderName,
    contentPreview = contentPreview,
)

/**
 * The users list is passed through as given, without any check against count.
 */
fun MessageReactionDto.toDomain(): MessageReaction = MessageReaction(
    emoji = emoji,
    count = count,
    isReacted = isReacted,
    users = users,
)

// --- Notification mappers ---

fun NotificationSettingsDto.toDomain(): NotificationSettings = NotificationSettings(
    pushEnabled = pushEnabled,
    notifyNewPosts = notifyNewPosts,
    notifyChatMessages = notifyChatMessages,
    notifyReactions = notifyReactions,
    notifyComments = notifyComments,
    mutedChannels = mutedChannels,
)

fun NotificationSettings.toDto(): NotificationSettingsDto = NotificationSettingsDto(
    pushEnabled = pushEnabled,
    notifyNewPosts = notifyNewPosts,
    notifyChatMessages = notifyChatMessages,
    notifyReactions = notifyReactions,
    notifyComments = notifyComments,
    mutedChannels = mutedChannels,
)

// --- Media mappers ---

fun MediaUploadResponseDto.toDomain(): MediaUploadResponse = MediaUploadResponse(
    url = url,
    thumbnailUrl = thumbnailUrl,
)

// --- Helpers ---

private fun parseInstant(value: String): Instant {
    // Instant.parse expects an ISO-8601 timestamp. Any exception, such as one thrown by a
    // malformed or offset-less string, is swallowed, so callers never see parse errors. A bad
    // value then sorts as the earliest possible instant.
    return try {
        Instant.parse(value)
    } catch (_: Exception) {
        Instant.DISTANT_PAST
    }
}
