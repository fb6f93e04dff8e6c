/*
 * Holds chat list screen state, and its defaults give an empty, idle list with no error.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.Channel

data class ChatListUiState(
    val channels: List<Channel> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
)
