/*
 * Reads the feed, posts and comments from FeedApi, and keeps posts in a local table so the first
 * feed page can be shown offline. Posts from getFeed and getPost are written to the cache;
 * comments, pinned content and likes are not. rowToPost turns a cached row back into a Post,
 * undoing the conversions that cachePost makes.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.data.api.FeedApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.db.Cached_posts
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Every fetched page is cached; the first page falls back to the cache when the request fails.
 */
class FeedRepositoryImpl(
    private val feedApi: FeedApi,
    private val database: MidedorDatabase,
    private val json: Json,
) : FeedRepository {

    override suspend fun getFeed(cursor: String?, limit: Int): Result<PaginatedResponse<Post>> {
        return try {
            val response = feedApi.getFeed(cursor, limit)
            val posts = response.data.map { it.toDomain() }
            // Every post is cached before the page is returned. A cache write that throws is
            // caught below, just like a network failure.
            posts.forEach { cachePost(it) }
            Result.success(PaginatedResponse(posts, response.nextCursor, response.hasMore))
        } catch (e: Exception) {
            // Only the first page (cursor null) falls back to the cache, reading up to limit
            // cached rows; a later page gets its exception back. Example: offline with an empty
            // cache, the first page also fails with the original exception.
            val cached = if (cursor == null) {
                database.midedorDbQueries.selectAllPosts(limit.toLong()).executeAsList().map { rowToPost(it) }
            } else emptyList()
            if (cached.isNotEmpty()) Result.success(PaginatedResponse(cached)) else Result.failure(e)
        }
    }

    override suspend fun getPost(postId: String): Result<Post> = runCatching {
        feedApi.getPost(postId).toDomain().also { cachePost(it) }
    }

    /**
     * Likes go straight to the server. The cached likes_count and is_liked change only when the
     * post is fetched again.
     */
    override suspend fun likePost(postId: String): Result<Unit> = runCatching {
        feedApi.addReaction(postId)
    }

    override suspend fun unlikePost(postId: String): Result<Unit> = runCatching {
        feedApi.removeReaction(postId)
    }

    override suspend fun getComments(postId: String, cursor: String?): Result<PaginatedResponse<Comment>> = runCatching {
        val response = feedApi.getComments(postId, cursor)
        PaginatedResponse(response.data.map { it.toDomain() }, response.nextCursor, response.hasMore)
    }

    override suspend fun addComment(postId: String, text: String): Result<Comment> = runCatching {
        feedApi.addComment(postId, text).toDomain()
    }

    override suspend fun deleteComment(commentId: String): Result<Unit> = runCatching {
        feedApi.deleteComment(commentId)
    }

    override suspend fun getPinnedContent(): Result<List<Post>> = runCatching {
        feedApi.getPinnedContent().map { it.toDomain() }
    }

    private fun cachePost(post: Post) {
        // Booleans become 1L or 0L, counts become Long, and mediaUrls becomes a JSON array string,
        // which is the form rowToPost expects.
        database.midedorDbQueries.insertPost(
            id = post.id,
            title = post.title,
            body = post.body,
            author_name = post.authorName,
            author_avatar_url = post.authorAvatarUrl,
            media_urls = json.encodeToString(ListSerializer(String.serializer()), post.mediaUrls),
            pinned = if (post.pinned) 1L else 0L,
            is_methodology_block = if (post.isMethodologyBlock) 1L else 0L,
            likes_count = post.likesCount.toLong(),
            comments_count = post.commentsCount.toLong(),
            is_liked = if (post.isLiked) 1L else 0L,
            published_at = post.publishedAt.toString(),
            cached_at = Clock.System.now().toString(),
        )
    }

    /**
     * Reverses cachePost: 1L means true, counts return to Int, and a published_at that
     * Instant.parse rejects becomes Instant.DISTANT_PAST.
     */
    private fun rowToPost(row: Cached_posts): Post = Post(
        id = row.id,
        title = row.title,
        body = row.body,
        authorName = row.author_name,
        authorAvatarUrl = row.author_avatar_url,
        mediaUrls = row.media_urls?.let {
            // A null or malformed media_urls value gives an empty list instead of failing the
            // whole row.
            runCatching { json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
        } ?: emptyList(),
        pinned = row.pinned == 1L,
        isMethodologyBlock = row.is_methodology_block == 1L,
        likesCount = row.likes_count.toInt(),
        commentsCount = row.comments_count.toInt(),
        isLiked = row.is_liked == 1L,
        publishedAt = runCatching { Instant.parse(row.published_at) }.getOrDefault(Instant.DISTANT_PAST),
    )
}
