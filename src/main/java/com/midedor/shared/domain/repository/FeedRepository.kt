/*
 * Declares feed, post, like, comment and pinned-content operations, each suspending and wrapping
 * its outcome in Result. The feed and comments come back as PaginatedResponse pages selected by a
 * nullable cursor.
 */
package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.Post

/**
 * Domain-level feed repository contract.
 */
interface FeedRepository {
    /**
     * cursor defaults to null and limit to 20, so getFeed() can be called with no arguments.
     */
    suspend fun getFeed(cursor: String? = null, limit: Int = 20): Result<PaginatedResponse<Post>>
    suspend fun getPost(postId: String): Result<Post>
    suspend fun likePost(postId: String): Result<Unit>
    suspend fun unlikePost(postId: String): Result<Unit>
    suspend fun getComments(postId: String, cursor: String? = null): Result<PaginatedResponse<Comment>>
    suspend fun addComment(postId: String, text: String): Result<Comment>
    suspend fun deleteComment(commentId: String): Result<Unit>
    suspend fun getPinnedContent(): Result<List<Post>>
}
