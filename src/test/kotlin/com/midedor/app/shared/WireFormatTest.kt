package com.midedor.app.shared

import com.midedor.shared.data.api.dto.MessageDto
import com.midedor.shared.data.api.dto.PostDto
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.MessageType
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Server JSON to domain models, as the API classes decode it. */
class WireFormatTest {
    /**
     * ignoreUnknownKeys lets fields the DTOs lack (such as users) pass, and coerceInputValues
     * turns nulls or unknown enum values into the property's default where it has one.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    @Test
    fun messageAndPostMapToTheDomain() {
        val message = json.decodeFromString<MessageDto>(
            """{"id":"m1","channelId":"c1","senderId":"u1","sender":{"id":"u1","name":"Анна"},"type":"voice",
              "mediaUrl":"/media/1/a.m4a","mediaMetadata":{"durationMs":4200},"replyTo":{"message_id":"m0","senderName":"Иван","contentPreview":"Привет"},
              "reactions":[{"emoji":"👍","count":2,"isReacted":true}],"createdAt":"not a date","deletedAt":"2026-01-01T00:00:00Z","isMine":true}"""
        ).toDomain()
        assertEquals(MessageType.VOICE, message.type)
        assertEquals("Анна", message.senderName)
        // durationMs in the metadata becomes the domain duration, here 4200.
        assertEquals(4200L, message.mediaMetadata?.duration)
        assertEquals("Привет", message.replyTo?.contentPreview)
        assertTrue(message.reactions.single().isReacted && message.isMine && message.isDeleted)
        // "not a date" maps to DISTANT_PAST instead of failing the decode.
        assertEquals(Instant.DISTANT_PAST, message.createdAt)

        val post = json.decodeFromString<PostDto>(
            """{"id":"p1","body":"Текст","authorName":"Анна","pinned":true,"likesCount":3,"isLiked":true,"createdAt":"2026-12-01T10:00:00Z"}"""
        ).toDomain()
        assertTrue(post.pinned && post.isLiked)
        // The JSON has no publishedAt, so the value comes from createdAt.
        assertEquals(Instant.parse("2026-12-01T10:00:00Z"), post.publishedAt)
    }
}
