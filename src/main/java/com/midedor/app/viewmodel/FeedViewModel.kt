/*
 * Keeps the feed screen's whole state in one FeedUiState that Compose observes. Each action starts
 * a coroutine in viewModelScope, calls a use case and swaps uiState for a changed copy. The first
 * feed page loads as soon as the ViewModel is built, and loadMore appends later pages by following
 * nextCursor. Likes update the list and the open post only after the use case succeeds. Search
 * never calls a use case: it filters the posts already loaded, after a 500 ms debounce.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.domain.usecase.feed.AddCommentUseCase
import com.midedor.shared.domain.usecase.feed.GetCommentsUseCase
import com.midedor.shared.domain.usecase.feed.GetFeedUseCase
import com.midedor.shared.domain.usecase.feed.GetPostUseCase
import com.midedor.shared.domain.usecase.feed.LikePostUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FeedViewModel(
    private val getFeedUseCase: GetFeedUseCase,
    private val getPostUseCase: GetPostUseCase,
    private val likePostUseCase: LikePostUseCase,
    private val getCommentsUseCase: GetCommentsUseCase,
    private val addCommentUseCase: AddCommentUseCase,
) : ViewModel() {
    /**
     * Only this class can assign it, and every update replaces the whole value with a copy, so
     * Compose sees each change as a new state.
     */
    var uiState: FeedUiState by mutableStateOf(FeedUiState())
        private set
    
    /**
     * Cancelled and replaced on every keystroke, so only the last query typed within 500 ms gets
     * filtered.
     */
    private var searchDebounceJob: Job? = null
    /**
     * Kept so that loadMore can tell whether a page request is still running.
     */
    private var loadMoreJob: Job? = null
    
    init {
        loadFeed()
    }
    
    fun loadFeed() {
        viewModelScope.launch {
            // Clears any old error but leaves isRefreshing as refresh set it, so the pull
            // indicator stays up until the result arrives.
            uiState = uiState.copy(isLoading = true, error = null)
            
            val result = getFeedUseCase(cursor = null)
            
            // On success the list is replaced, not appended, and the cursor restarts from the
            // first page. On failure the old posts stay on screen beside the error.
            result.onSuccess { response ->
                uiState = uiState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    posts = response.items,
                    nextCursor = response.nextCursor,
                    hasMore = response.hasMore,
                )
            }.onFailure { error ->
                uiState = uiState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = error.message,
                )
            }
        }
    }
    
    fun refresh() {
        // Set before loadFeed starts, and loadFeed clears it whether the call succeeds or fails.
        uiState = uiState.copy(isRefreshing = true)
        loadFeed()
    }
    
    fun loadMore() {
        // Does nothing without a cursor, when no more pages exist or while a page is on its way.
        // Failures are ignored and keep the current list.
        val cursor = uiState.nextCursor ?: return
        if (!uiState.hasMore || loadMoreJob?.isActive == true) return
        
        loadMoreJob = viewModelScope.launch {
            val result = getFeedUseCase(cursor = cursor)
            
            result.onSuccess { response ->
                uiState = uiState.copy(
                    posts = uiState.posts + response.items,
                    nextCursor = response.nextCursor,
                    hasMore = response.hasMore,
                )
            }
        }
    }
    
    fun likePost(postId: String) {
        val post = uiState.posts.find { it.id == postId } ?: return
        
        viewModelScope.launch {
            // Sends the like state as it was at tap time, so the use case can decide between
            // liking and unliking.
            val result = likePostUseCase(postId, post.isLiked)
            
            result.onSuccess {
                // Update local state
                val updatedPosts = uiState.posts.map { p ->
                    if (p.id == postId) {
                        // Flips against the current state, not the captured post. For example,
                        // liked with 10 likes becomes not liked with 9.
                        p.copy(
                            isLiked = !p.isLiked,
                            likesCount = if (p.isLiked) p.likesCount - 1 else p.likesCount + 1,
                        )
                    } else p
                }
                
                // The open post is a separate object fetched by loadPost, so it has to be flipped
                // on its own to stay in step with the list.
                val updatedSelectedPost = uiState.selectedPost?.let { p ->
                    if (p.id == postId) {
                        p.copy(
                            isLiked = !p.isLiked,
                            likesCount = if (p.isLiked) p.likesCount - 1 else p.likesCount + 1,
                        )
                    } else p
                }
                
                uiState = uiState.copy(
                    posts = updatedPosts,
                    selectedPost = updatedSelectedPost,
                )
            }
        }
    }
    
    fun loadPost(postId: String) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoadingPost = true)
            
            val result = getPostUseCase(postId)
            
            result.onSuccess { post ->
                uiState = uiState.copy(
                    isLoadingPost = false,
                    selectedPost = post,
                )
            }.onFailure { error ->
                uiState = uiState.copy(
                    isLoadingPost = false,
                    error = error.message,
                )
            }
        }
    }
    
    fun loadComments(postId: String) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoadingComments = true)
            
            val result = getCommentsUseCase(postId, cursor = null)
            
            result.onSuccess { response ->
                uiState = uiState.copy(
                    isLoadingComments = false,
                    comments = response.items,
                    commentsNextCursor = response.nextCursor,
                    commentsHasMore = response.hasMore,
                )
            }.onFailure {
                // A failure only stops the spinner. It sets no error and keeps any comments
                // already shown.
                uiState = uiState.copy(isLoadingComments = false)
            }
        }
    }
    
    fun addComment(postId: String, text: String) {
        viewModelScope.launch {
            val result = addCommentUseCase(postId, text)
            
            // The new comment goes on the end of the list without reloading, so it appears right
            // away.
            result.onSuccess { comment ->
                uiState = uiState.copy(
                    comments = uiState.comments + comment,
                )
            }
        }
    }
    
    fun clearSelectedPost() {
        // The comments belong to the closed post, so they are cleared with it.
        uiState = uiState.copy(selectedPost = null, comments = emptyList())
    }
    
    // Search
    
    fun setSearchActive(active: Boolean) {
        uiState = uiState.copy(isSearchActive = active)
        if (!active) {
            // Cancels a pending filter so that results cannot come back after search is closed.
            searchDebounceJob?.cancel()
            uiState = uiState.copy(searchQuery = "", searchResults = emptyList())
        }
    }
    
    fun updateSearchQuery(query: String) {
        uiState = uiState.copy(searchQuery = query)
        
        // Debounce
        searchDebounceJob?.cancel()
        // The job is cancelled before this check, so an earlier query still waiting cannot fill
        // results after the field is cleared.
        if (query.isBlank()) {
            uiState = uiState.copy(searchResults = emptyList())
            return
        }
        
        searchDebounceJob = viewModelScope.launch {
            delay(500)
            filterPosts(query)
        }
    }
    
    private fun filterPosts(query: String) {
        val lowerQuery = query.lowercase()
        // Matching ignores case and checks the title and body of loaded posts only. A null title
        // counts as no match because of the == true check. For example, "Cat" matches a body of
        // "my cat".
        val filtered = uiState.posts.filter { post ->
            post.title?.lowercase()?.contains(lowerQuery) == true ||
            post.body.lowercase().contains(lowerQuery)
        }
        
        uiState = uiState.copy(searchResults = filtered)
    }
}
