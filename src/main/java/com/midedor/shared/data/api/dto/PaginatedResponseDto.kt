package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

/**
 * One page of a cursor-paged list; nextCursor is null on the last page.
 */
@Serializable
data class PaginatedResponseDto<T>(
    val data: List<T>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
