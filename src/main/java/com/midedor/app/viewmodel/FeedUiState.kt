/*
 * Holds the feed screen's state as one immutable value. This covers the paged post list with its
 * cursor, the post opened for detail with its own paged comments and loading flags, and search
 * results kept apart from posts.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.Post

data class FeedUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isRefreshing: Boolean = false,
    val posts: List<Post> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val selectedPost: Post? = null,
    val isLoadingPost: Boolean = false,
    val isLoadingComments: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val commentsNextCursor: String? = null,
    val commentsHasMore: Boolean = false,
    val isSearchActive: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<Post> = emptyList(),
)
