/*
 * Holds one comment on a post. isMine defaults to false and userAvatarUrl defaults to null.
 */
package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

data class Comment(
  val id: String,
  val postId: String,
  val userName: String,
  val userAvatarUrl: String? = null,
  val text: String,
  val createdAt: Instant,
  val isMine: Boolean = false,
)
