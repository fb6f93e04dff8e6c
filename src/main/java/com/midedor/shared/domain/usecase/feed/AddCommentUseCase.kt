/*
 * Adds a text comment to a post and returns the Comment that FeedRepository creates.
 */
package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.repository.FeedRepository

class AddCommentUseCase(private val feedRepository: FeedRepository) {
    suspend operator fun invoke(postId: String, text: String): Result<Comment> =
        feedRepository.addComment(postId, text)
}
