package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.repository.FeedRepository

class LikePostUseCase(private val feedRepository: FeedRepository) {
    /** isLiked is the current state: a liked post is unliked, and the other way round. */
    suspend operator fun invoke(postId: String, isLiked: Boolean): Result<Unit> =
        if (isLiked) feedRepository.unlikePost(postId) else feedRepository.likePost(postId)
}
