/*
 * Keeps a local SQLDelight cache of chat messages in step with the REST API and a WebSocket event
 * stream, so screens read messages from the database and not from the network. On construction it
 * starts a collector that writes socket events into the cache, while REST fetches and sends store
 * their results there too, and observeMessages turns each cache change into a list of domain
 * messages. A send tries REST, then the socket, then a pending table that the two sync methods
 * drain while the socket is connected. Reaction changes are written to the cache first and undone
 * if the REST call throws. Rows hold reactions and media metadata as JSON text, written by
 * cacheMessage and updateCachedReaction and read back by rowToMessage.
 */
package com.midedor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.api.dto.LinkPreviewDto
import com.midedor.shared.data.api.dto.MediaMetadataDto
import com.midedor.shared.data.api.dto.MessageReactionDto
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.data.websocket.WebSocketEvent
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.db.Cached_messages
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.ReplyInfo
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.repository.TypingUser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Most suspend methods wrap their work in runCatching, so a failure comes back as Result.failure
 * and is not thrown; getMessages and sendMessageWithAck build their Result by hand, while
 * startTyping, stopTyping and the two synchronous database methods return no Result at all.
 */
class ChatRepositoryImpl(
    private val chatApi: ChatApi,
    private val webSocketManager: WebSocketManager,
    private val database: MidedorDatabase,
    private val tokenStorage: TokenStorage,
    private val json: Json
) : ChatRepository {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope, and
     * Dispatchers.Default keeps event handling off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Runs once for each instance for as long as the scope lives; events are handled one at a
        // time, in the order the manager emits them.
        scope.launch {
            webSocketManager.events.collect { event -> handleWebSocketEvent(event) }
        }
    }

    private fun handleWebSocketEvent(event: WebSocketEvent) {
        // For reaction events, mine is true only when the event's user equals the signed-in user.
        // When the socket echoes a reaction this user already applied optimistically, the entry
        // already has isReacted true, so the add changes nothing and the count is not doubled.
        when (event) {
            is WebSocketEvent.NewMessage -> cacheMessage(event.message.toDomain())
            is WebSocketEvent.UpdatedMessage -> cacheMessage(event.message.toDomain())
            is WebSocketEvent.DeletedMessage -> {
                // A deleted message is removed from the cache outright, not marked with
                // is_deleted, so it disappears from observeMessages.
                database.midedorDbQueries.deleteMessageById(event.messageId)
            }
            is WebSocketEvent.MessageBatch -> event.messages.map { it.toDomain() }.forEach { cacheMessage(it) }
            is WebSocketEvent.ReactionAdded -> updateCachedReaction(event.messageId, event.emoji, add = true, mine = event.userId == currentUserId())
            is WebSocketEvent.ReactionRemoved -> updateCachedReaction(event.messageId, event.emoji, add = false, mine = event.userId == currentUserId())
            else -> {}
        }
    }

    /**
     * Channel reads go straight to the API and nothing is cached, unlike messages.
     */
    override suspend fun getChannels(): Result<List<Channel>> = runCatching {
        chatApi.getChannels().map { it.toDomain() }
    }

    override suspend fun getChannel(channelId: String): Result<Channel> = runCatching {
        chatApi.getChannel(channelId).toDomain()
    }

    override suspend fun getMessages(channelId: String, cursor: String?): Result<PaginatedResponse<Message>> {
        return try {
            // Every fetched page is written to the cache before it is returned, so observeMessages
            // also sees messages loaded through paging.
            val response = chatApi.getMessages(channelId, cursor)
            val messages = response.data.map { it.toDomain() }
            messages.forEach { cacheMessage(it) }
            Result.success(
                PaginatedResponse(
                    items = messages,
                    nextCursor = response.nextCursor,
                    hasMore = response.hasMore
                )
            )
        } catch (e: Exception) {
            // Fallback to cached messages
            val cached = getCachedMessages(channelId, 50)
            // On any exception this returns up to 50 cached rows for the channel, whatever cursor
            // was asked for, with hasMore false so paging stops. If the cache is empty, the
            // original exception is returned as the failure.
            if (cached.isNotEmpty()) Result.success(PaginatedResponse(items = cached, hasMore = false))
            else Result.failure(e)
        }
    }

    /**
     * Join, leave and read-receipt calls only forward to the API and leave the cache untouched.
     */
    override suspend fun joinChannel(channelId: String): Result<Unit> = runCatching {
        chatApi.joinChannel(channelId)
    }

    override suspend fun leaveChannel(channelId: String): Result<Unit> = runCatching {
        chatApi.leaveChannel(channelId)
    }

    override suspend fun updateReadReceipt(channelId: String, lastMessageId: String): Result<Unit> = runCatching {
        chatApi.updateReadReceipt(channelId, lastMessageId)
    }

    // Try REST first, fall back to WebSocket, queue locally if both fail
    override suspend fun sendMessage(
        channelId: String,
        content: String?,
        type: MessageType,
        mediaUrl: String?,
        replyToId: String?
    ): Result<Unit> = runCatching {
        try {
            // The enum name is sent in lowercase, e.g. MessageType.TEXT goes out as "text", which
            // is the same form cacheMessage stores.
            val responseDto = chatApi.sendMessageViaRest(
                channelId = channelId,
                content = content,
                type = type.name.lowercase(),
                mediaUrl = mediaUrl,
                replyToId = replyToId
            )
            // Only the REST path writes to the cache here; the socket path writes nothing, and the
            // cache then changes only if a NewMessage event arrives through the collector.
            cacheMessage(responseDto.toDomain())
        } catch (_: Exception) {
            try {
                webSocketManager.sendMessage(channelId, content, type.name.lowercase(), mediaUrl, replyToId)
            } catch (_: Exception) {
                // The queued row is keyed by "pending_" plus the current epoch milliseconds. Since
                // this last fallback catches its own failure, the outer runCatching gives a
                // failure only if the pending insert itself throws.
                val localId = "pending_${Clock.System.now().toEpochMilliseconds()}"
                database.midedorDbQueries.insertPendingMessage(
                    local_id = localId,
                    channel_id = channelId,
                    content = content,
                    type = type.name.lowercase(),
                    media_url = mediaUrl,
                    reply_to_id = replyToId,
                    created_at = Clock.System.now().toString()
                )
            }
        }
    }

    // Send via REST; on success the temporary local message is replaced by the server's copy
    override suspend fun sendMessageWithAck(
        channelId: String,
        tempId: String,
        content: String?,
        type: MessageType,
        mediaUrl: String?,
        replyToId: String?
    ): Result<Message> {
        return try {
            // tempId must be the id of the row stored earlier through insertPendingMessageToDb; it
            // is used only against the database, never sent to the API.
            val responseDto = chatApi.sendMessageViaRest(
                channelId = channelId,
                content = content,
                type = type.name.lowercase(),
                mediaUrl = mediaUrl,
                replyToId = replyToId
            )
            val serverMessage = responseDto.toDomain()
            // Replace temp ID with real ID
            database.midedorDbQueries.deleteMessageById(tempId)
            // The cache stores the server copy with status SENT, while the caller receives
            // serverMessage with whatever status the server returned.
            cacheMessage(serverMessage.copy(status = MessageStatus.SENT))
            Result.success(serverMessage)
        } catch (e: Exception) {
            // Update status to FAILED in DB
            database.midedorDbQueries.updateMessageStatus(MessageStatus.FAILED.name.lowercase(), tempId)
            // On failure the temporary row stays in the cache with status "failed", the lowercase
            // form that MessageStatus.fromString reads back in rowToMessage.
            Result.failure(e)
        }
    }

    override fun insertPendingMessageToDb(message: Message) {
        // Stores the message as an ordinary cached row, so observeMessages shows it at once;
        // sendMessageWithAck later deletes it by this id.
        cacheMessage(message)
    }

    override fun updateMessageStatus(messageId: String, status: String) {
        // The status string is written unchanged; the other writers in this class store lowercase
        // enum names such as "sent" or "failed".
        database.midedorDbQueries.updateMessageStatus(status, messageId)
    }

    override suspend fun editMessage(messageId: String, content: String): Result<Unit> = runCatching {
        // Edits and deletes go only through the socket and do not touch the cache; the cached row
        // changes only through the UpdatedMessage and DeletedMessage events handled above.
        webSocketManager.editMessage(messageId, content)
    }

    override suspend fun deleteMessage(messageId: String): Result<Unit> = runCatching {
        webSocketManager.deleteMessage(messageId)
    }

    override suspend fun reactToMessage(messageId: String, emoji: String): Result<Unit> = runCatching {
        // Find channelId from cache (needed for REST API)
        val row = database.midedorDbQueries.selectMessageById(messageId).executeAsOneOrNull()
            ?: throw IllegalStateException("Message $messageId not found in cache")
        // The REST reaction endpoints need the channel, which is taken from the cached row, so
        // reacting to a message that is not cached fails with IllegalStateException before any
        // network call.
        val channelId = row.channel_id

        val alreadyReacted = row.reactions?.let {
            try {
                json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), it)
                    .any { r -> r.emoji == emoji && r.isReacted }
            } catch (_: Exception) {
                // Reactions JSON that cannot be parsed counts as not reacted, so the call goes
                // down the add branch.
                false
            }
        } ?: false

        // Toggles the user's own reaction. With "👍" at count 2 and isReacted true, the cache first
        // drops to count 1 and isReacted false; if removeReaction throws, the add restores count 2
        // with isReacted true.
        if (alreadyReacted) {
            // Optimistically remove from cache
            updateCachedReaction(messageId, emoji, add = false)
            try {
                // Use REST API for removal
                chatApi.removeReaction(channelId, messageId, emoji)
            } catch (e: Exception) {
                // Rollback optimistic update
                updateCachedReaction(messageId, emoji, add = true)
                // The exception is rethrown after the rollback so that runCatching reports the
                // failure to the caller.
                throw e
            }
        } else {
            // Optimistically add to cache
            updateCachedReaction(messageId, emoji, add = true)
            try {
                // Use REST API for adding
                chatApi.addReaction(channelId, messageId, emoji)
            } catch (e: Exception) {
                // Rollback optimistic update
                updateCachedReaction(messageId, emoji, add = false)
                // Same as the removal branch: the cached count goes back to its earlier value
                // before the failure is passed on.
                throw e
            }
        }
    }

    /**
     * Unlike reactToMessage this always removes. If the user had not reacted, the optimistic
     * removal changes nothing, since a removal with mine true needs isReacted true.
     */
    override suspend fun unreactToMessage(messageId: String, emoji: String): Result<Unit> = runCatching {
        val row = database.midedorDbQueries.selectMessageById(messageId).executeAsOneOrNull()
            ?: throw IllegalStateException("Message $messageId not found in cache")
        val channelId = row.channel_id
        // Optimistically remove from cache
        updateCachedReaction(messageId, emoji, add = false)
        try {
            chatApi.removeReaction(channelId, messageId, emoji)
        } catch (e: Exception) {
            // Rollback optimistic update
            updateCachedReaction(messageId, emoji, add = true)
            throw e
        }
    }

    override suspend fun syncPendingMessages(channelId: String): Result<Unit> = runCatching {
        // When the socket is not connected this returns success without sending anything, and
        // every queued row stays in the pending table.
        if (webSocketManager.connectionState.value != ConnectionState.CONNECTED) return@runCatching

        val pending = database.midedorDbQueries.selectPendingMessages(channelId).executeAsList()
        pending.forEach { msg ->
                if (webSocketManager.connectionState.value == ConnectionState.CONNECTED) {
                    webSocketManager.sendMessage(
                        msg.channel_id, msg.content, msg.type, msg.media_url, msg.reply_to_id
                    )
                    // A row is deleted only after sendMessage returns; if it throws, runCatching
                    // ends the loop and that row and every later one stay queued.
                    database.midedorDbQueries.deletePendingMessage(msg.local_id)
                }
            }
    }

    override suspend fun syncAllPendingMessages(): Result<Unit> = runCatching {
        if (webSocketManager.connectionState.value != ConnectionState.CONNECTED) return@runCatching

        // Same drain as syncPendingMessages, but across every channel, in the order
        // selectAllPendingMessages returns the rows.
        val allPending = database.midedorDbQueries.selectAllPendingMessages().executeAsList()
        allPending.forEach { msg ->
            if (webSocketManager.connectionState.value == ConnectionState.CONNECTED) {
                webSocketManager.sendMessage(
                    msg.channel_id, msg.content, msg.type, msg.media_url, msg.reply_to_id
                )
                database.midedorDbQueries.deletePendingMessage(msg.local_id)
            }
        }
    }

    override fun observeMessages(channelId: String): Flow<List<Message>> {
        // asFlow runs the query again whenever its table changes, so each cache write above emits
        // a fresh list.
        return database.midedorDbQueries
            .observeMessagesByChannel(channelId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                val myId = currentUserId()
                rows.map { rowToMessage(it, myId) }
            }
    }

    override fun observeTyping(channelId: String): Flow<List<TypingUser>> {
        // Typing state is never cached: only TypingUpdate events emitted after collection begins
        // reach the collector, and each one replaces the whole list for the channel.
        return webSocketManager.events
            .filterIsInstance<WebSocketEvent.TypingUpdate>()
            .filter { it.channelId == channelId }
            .map { event ->
                event.typingUsers.map { TypingUser(it.userId, it.displayName) }
            }
    }

    /**
     * Typing start and stop go straight to the socket, with no Result and no caching.
     */
    override suspend fun startTyping(channelId: String) {
        webSocketManager.startTyping(channelId)
    }

    override suspend fun stopTyping(channelId: String) {
        webSocketManager.stopTyping(channelId)
    }

    override suspend fun forwardMessage(channelId: String, originalMessageId: String, forwardedFrom: String): Result<Unit> = runCatching {
        // The original is looked up only in the cache. If it is missing, the forward is sent with
        // null content, type "text" and no media, carrying only the forwarding fields in its
        // metadata.
        val originalRow = database.midedorDbQueries.selectMessageById(originalMessageId).executeAsOneOrNull()
        val originalMetadata = originalRow?.media_metadata?.let {
            try {
                json.decodeFromString(MediaMetadataDto.serializer(), it)
            } catch (_: Exception) {
                // Metadata that cannot be parsed is replaced by an empty MediaMetadataDto, so the
                // forward still goes out, without the original's media details.
                null
            }
        }
        // Re-send the original message's content, type, media and metadata via REST, marked as
        // forwarded from its sender
        val responseDto = chatApi.sendMessageViaRest(
            channelId = channelId,
            content = originalRow?.content,
            type = originalRow?.type ?: "text",
            mediaUrl = originalRow?.media_url,
            replyToId = null,
            mediaMetadata = (originalMetadata ?: MediaMetadataDto())
                .copy(forwardedFrom = forwardedFrom, originalMessageId = originalMessageId),
        )
        // The server's copy of the forwarded message is cached just as sendMessage caches its REST
        // reply.
        cacheMessage(responseDto.toDomain())
    }

    /**
     * Toggling is idempotent per user: add only counts up when isReacted is false, and remove only
     * counts down when it is true, so repeating either call changes nothing. An add followed by a
     * remove restores the entry exactly: count 3, not reacted → 4, reacted → 3, not reacted. A new
     * emoji starts at count 1 and is dropped again when it falls to 0. Another user's reaction
     * ([mine] false) only changes the count and leaves isReacted as it is.
     */
    private fun updateCachedReaction(messageId: String, emoji: String, add: Boolean, mine: Boolean = true) {
        // Returns without a change when the message is not cached, so reaction events for messages
        // never loaded are dropped.
        val existing = database.midedorDbQueries.selectMessageById(messageId).executeAsOneOrNull() ?: return
        val reactions = existing.reactions?.let {
            try {
                json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), it).toMutableList()
            } catch (_: Exception) {
                // Reactions JSON that cannot be parsed counts as an empty list, so the rewrite
                // below stores only this one change.
                mutableListOf()
            }
        } ?: mutableListOf()

        // Only the first entry with this emoji is matched and changed.
        val index = reactions.indexOfFirst { it.emoji == emoji }
        if (add) {
            if (index >= 0) {
                if (!mine || !reactions[index].isReacted) {
                    // For another user's add, isReacted keeps its current value; for this user's
                    // own add it becomes true.
                    reactions[index] = reactions[index].copy(count = reactions[index].count + 1, isReacted = mine || reactions[index].isReacted)
                }
            } else {
                reactions.add(MessageReactionDto(emoji = emoji, count = 1, isReacted = mine))
            }
        } else {
            if (index >= 0 && (!mine || reactions[index].isReacted)) {
                // Example: count 1 with isReacted true, removed by this user, gives count 0, so
                // the entry is dropped from the list.
                val updated = reactions[index].copy(count = reactions[index].count - 1, isReacted = !mine && reactions[index].isReacted)
                if (updated.count <= 0) reactions.removeAt(index)
                else reactions[index] = updated
            }
        }

        // An empty list is stored as null, the same form cacheMessage uses, and rowToMessage turns
        // null back into an empty list.
        val reactionsJson = if (reactions.isNotEmpty()) {
            json.encodeToString(ListSerializer(MessageReactionDto.serializer()), reactions)
        } else null
        // The whole row is written back through insertMessage with every column copied from
        // existing, so only reactions and cached_at change.
        database.midedorDbQueries.insertMessage(
            id = existing.id,
            channel_id = existing.channel_id,
            sender_id = existing.sender_id,
            sender_name = existing.sender_name,
            sender_avatar_url = existing.sender_avatar_url,
            content = existing.content,
            type = existing.type,
            media_url = existing.media_url,
            media_metadata = existing.media_metadata,
            reply_to_id = existing.reply_to_id,
            reply_to_sender = existing.reply_to_sender,
            reply_to_preview = existing.reply_to_preview,
            tags = existing.tags,
            reactions = reactionsJson,
            status = existing.status,
            created_at = existing.created_at,
            edited_at = existing.edited_at,
            is_deleted = existing.is_deleted,
            cached_at = Clock.System.now().toString()
        )
    }

    // --- Cache helpers ---

    private fun cacheMessage(message: Message) {
        // Maps a domain message onto a row: enums are stored as lowercase names, tags are joined
        // with commas (an empty list becomes null), and isDeleted becomes 1 or 0.
        database.midedorDbQueries.insertMessage(
            id = message.id,
            channel_id = message.channelId,
            sender_id = message.senderId,
            sender_name = message.senderName,
            sender_avatar_url = message.senderAvatarUrl,
            content = message.content,
            type = message.type.name.lowercase(),
            media_url = message.mediaUrl,
            media_metadata = message.mediaMetadata?.let { meta ->
                val linkPreviewDto = meta.linkPreview?.let { lp ->
                    LinkPreviewDto(lp.url, lp.title, lp.description, lp.image, lp.siteName, lp.domain)
                }
                json.encodeToString(MediaMetadataDto.serializer(), MediaMetadataDto(
                    durationMs = meta.duration, waveform = meta.waveform,
                    thumbnailUrl = meta.thumbnailUrl, width = meta.width,
                    height = meta.height, fileSize = meta.fileSize,
                    forwardedFrom = meta.forwardedFrom,
                    originalMessageId = meta.originalMessageId,
                    fileName = meta.fileName, mimeType = meta.mimeType,
                    transcription = meta.transcription, linkPreview = linkPreviewDto,
                ))
            },
            reply_to_id = message.replyTo?.messageId,
            reply_to_sender = message.replyTo?.senderName,
            reply_to_preview = message.replyTo?.contentPreview,
            tags = message.tags.joinToString(",").ifEmpty { null },
            reactions = if (message.reactions.isNotEmpty()) {
                // Unlike updateCachedReaction, this keeps each reaction's users list as well as
                // emoji, count and isReacted.
                json.encodeToString(ListSerializer(MessageReactionDto.serializer()), message.reactions.map {
                    MessageReactionDto(emoji = it.emoji, count = it.count, isReacted = it.isReacted, users = it.users)
                })
            } else null,
            status = message.status.name.lowercase(),
            created_at = message.createdAt.toString(),
            edited_at = message.editedAt?.toString(),
            is_deleted = if (message.isDeleted) 1L else 0L,
            cached_at = Clock.System.now().toString()
        )
    }

    private fun getCachedMessages(channelId: String, limit: Int): List<Message> {
        // limit is passed on as a Long to the query; getMessages uses it with 50 for its offline
        // fallback.
        return database.midedorDbQueries
            .selectMessagesByChannel(channelId, limit.toLong())
            .executeAsList()
            .let { rows ->
                val myId = currentUserId()
                rows.map { rowToMessage(it, myId) }
            }
    }

    /**
     * The signed-in user comes from the stored auth-token row; it is null when no row exists, and
     * then only rows sent by "me" count as mine.
     */
    private fun currentUserId(): String? =
        database.midedorDbQueries.getAuthTokens().executeAsOneOrNull()?.user_id

    private fun rowToMessage(row: Cached_messages, myId: String?): Message {
        // Parsing here never throws: bad metadata gives null, bad reactions give an empty list, a
        // bad created_at gives DISTANT_PAST and a bad edited_at gives null.
        return Message(
            id = row.id,
            channelId = row.channel_id,
            senderId = row.sender_id,
            senderName = row.sender_name,
            senderAvatarUrl = row.sender_avatar_url,
            content = row.content,
            type = MessageType.fromString(row.type),
            mediaUrl = row.media_url,
            mediaMetadata = row.media_metadata?.let {
                try {
                    json.decodeFromString(MediaMetadataDto.serializer(), it).toDomain()
                } catch (_: Exception) {
                    null
                }
            },
            replyTo = row.reply_to_id?.let {
                // A reply whose sender column is null still builds ReplyInfo, with an empty sender
                // name.
                ReplyInfo(messageId = it, senderName = row.reply_to_sender ?: "", contentPreview = row.reply_to_preview)
            },
            reactions = row.reactions?.let {
                try {
                    json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), it).map { r -> r.toDomain() }
                } catch (_: Exception) {
                    emptyList()
                }
            } ?: emptyList(),
            tags = row.tags?.split(",")?.filter { it.isNotEmpty() } ?: emptyList(),
            status = MessageStatus.fromString(row.status),
            createdAt = try {
                Instant.parse(row.created_at)
            } catch (_: Exception) {
                // An unreadable creation time becomes the earliest possible Instant rather than
                // failing the whole list.
                Instant.DISTANT_PAST
            },
            editedAt = row.edited_at?.let {
                try {
                    Instant.parse(it)
                } catch (_: Exception) {
                    null
                }
            },
            isDeleted = row.is_deleted == 1L,
            // No column keeps isMine: a row is the user's own when the signed-in user sent it, or
            // when it is the pending copy that ChatRoomViewModel writes with sender "me".
            isMine = row.sender_id == "me" || row.sender_id == myId,
        )
    }
}
