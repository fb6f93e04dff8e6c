/*
 * Holds one page of items; by default there is no cursor and no further page.
 */
package com.midedor.shared.domain.model

data class PaginatedResponse<T>(
    val items: List<T>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
