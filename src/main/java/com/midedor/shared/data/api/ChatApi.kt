/*
 * Wraps the chat REST endpoints under /api/v1/channels as suspend calls on the HTTP client held by
 * apiClient. Each method builds its path from channel and message ids, adds a query or body where
 * needed, and then either decodes the response into a DTO with body() or discards it. ChatApi
 * keeps no state of its own, so calls need no order.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.ChannelDto
import com.midedor.shared.data.api.dto.MediaMetadataDto
import com.midedor.shared.data.api.dto.MessageDto
import com.midedor.shared.data.api.dto.PaginatedResponseDto
import com.midedor.shared.data.api.dto.ReadReceiptRequest
import com.midedor.shared.data.api.dto.SendMessageRestRequest
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class ChatApi(private val apiClient: ApiClient) {

    suspend fun getChannels(): List<ChannelDto> =
        apiClient.httpClient.get("/api/v1/channels").body()

    suspend fun getChannel(channelId: String): ChannelDto =
        apiClient.httpClient.get("/api/v1/channels/$channelId").body()

    suspend fun getMessages(
        channelId: String,
        cursor: String? = null,
        limit: Int = 50,
    ): PaginatedResponseDto<MessageDto> =
        apiClient.httpClient.get("/api/v1/channels/$channelId/messages") {
            // The cursor parameter is added only when non-null, so the first page is requested
            // without one, while limit is always sent and defaults to 50.
            cursor?.let { parameter("cursor", it) }
            parameter("limit", limit)
        }.body()

    suspend fun joinChannel(channelId: String) {
        // The response is not read or checked here.
        apiClient.httpClient.post("/api/v1/channels/$channelId/join")
    }

    suspend fun leaveChannel(channelId: String) {
        apiClient.httpClient.post("/api/v1/channels/$channelId/leave")
    }

    suspend fun updateReadReceipt(channelId: String, lastMessageId: String) {
        apiClient.httpClient.put("/api/v1/channels/$channelId/read") {
            // The id of the last read message goes in the PUT body, not in the path.
            setBody(ReadReceiptRequest(lastMessageId))
        }
    }

    suspend fun addReaction(channelId: String, messageId: String, emoji: String) {
        apiClient.httpClient.post("/api/v1/channels/$channelId/messages/$messageId/reactions") {
            setBody(mapOf("emoji" to emoji))
        }
    }

    suspend fun removeReaction(channelId: String, messageId: String, emoji: String) {
        apiClient.httpClient.delete("/api/v1/channels/$channelId/messages/$messageId/reactions") {
            // The emoji is sent in the body of the DELETE, matching addReaction, rather than as a
            // path or query value.
            setBody(mapOf("emoji" to emoji))
        }
    }

    suspend fun sendMessageViaRest(
        channelId: String,
        content: String?,
        type: String,
        mediaUrl: String?,
        replyToId: String?,
        mediaMetadata: MediaMetadataDto? = null,
    ): MessageDto =
        apiClient.httpClient.post("/api/v1/channels/$channelId/messages") {
            // Null content, mediaUrl, replyToId and mediaMetadata are passed into the request
            // unchanged, and the response is decoded as the resulting MessageDto.
            setBody(SendMessageRestRequest(content, type, mediaUrl, replyToId, mediaMetadata))
        }.body()

}
