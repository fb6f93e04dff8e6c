/*
 * Loads a page of a post's comments from FeedRepository; the cursor defaults to null and is passed
 * through unchanged.
 */
package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.repository.FeedRepository

class GetCommentsUseCase(private val feedRepository: FeedRepository) {
    suspend operator fun invoke(postId: String, cursor: String? = null): Result<PaginatedResponse<Comment>> =
        feedRepository.getComments(postId, cursor)
}
