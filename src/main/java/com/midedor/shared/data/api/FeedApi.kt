/*
 * Wraps feed, post, reaction and comment endpoints in suspend functions, each sending one request
 * through the Ktor client held by ApiClient. Read calls deserialize the response body into DTOs,
 * while reaction and comment-deletion calls ignore the response. Paging is cursor-based: callers
 * pass a cursor to continue, or null for the first request.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.AddCommentRequest
import com.midedor.shared.data.api.dto.CommentDto
import com.midedor.shared.data.api.dto.PaginatedResponseDto
import com.midedor.shared.data.api.dto.PostDto
import com.midedor.shared.data.api.dto.ReactionRequest
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class FeedApi(
    private val apiClient: ApiClient,
) {
    suspend fun getFeed(cursor: String? = null, limit: Int = 20): PaginatedResponseDto<PostDto> {
        return apiClient.httpClient.get("/api/v1/feed") {
            // A null cursor leaves the query parameter out entirely rather than sending an empty
            // value.
            if (cursor != null) parameter("cursor", cursor)
            parameter("limit", limit)
        }.body()
    }

    suspend fun getPinnedContent(): List<PostDto> {
        return apiClient.httpClient.get("/api/v1/feed/pinned").body()
    }

    suspend fun getPost(postId: String): PostDto {
        return apiClient.httpClient.get("/api/v1/posts/$postId").body()
    }

    suspend fun addReaction(postId: String, emoji: String = "❤️") {
        apiClient.httpClient.post("/api/v1/posts/$postId/reactions") {
            setBody(ReactionRequest(emoji))
        }
    }

    /**
     * No emoji is sent, so the request names only the post.
     */
    suspend fun removeReaction(postId: String) {
        apiClient.httpClient.delete("/api/v1/posts/$postId/reactions")
    }

    suspend fun getComments(postId: String, cursor: String? = null): PaginatedResponseDto<CommentDto> {
        return apiClient.httpClient.get("/api/v1/posts/$postId/comments") {
            // Unlike getFeed, no limit parameter is sent here.
            if (cursor != null) parameter("cursor", cursor)
        }.body()
    }

    suspend fun addComment(postId: String, text: String): CommentDto {
        return apiClient.httpClient.post("/api/v1/posts/$postId/comments") {
            setBody(AddCommentRequest(text))
        }.body()
    }

    suspend fun deleteComment(commentId: String) {
        // The path uses the comment id alone, not a post path.
        apiClient.httpClient.delete("/api/v1/comments/$commentId")
    }
}
