/*
 * Fetches one post by id from FeedRepository and returns its Result unchanged.
 */
package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository

class GetPostUseCase(private val feedRepository: FeedRepository) {
    suspend operator fun invoke(postId: String): Result<Post> = feedRepository.getPost(postId)
}
