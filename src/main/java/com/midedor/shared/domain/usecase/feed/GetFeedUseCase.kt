/*
 * Loads a page of feed posts from FeedRepository, passing the optional cursor through as given.
 */
package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository

class GetFeedUseCase(private val feedRepository: FeedRepository) {
    suspend operator fun invoke(cursor: String? = null): Result<PaginatedResponse<Post>> =
        feedRepository.getFeed(cursor)
}
