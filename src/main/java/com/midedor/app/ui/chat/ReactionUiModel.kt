package com.midedor.app.ui.chat

// ─── UI-модели ────────────────────────────────────────────────────────────────

/** Агрегат реакций сообщения */
data class ReactionUiModel(
    val emoji: String,
    val count: Int,
    val isOwn: Boolean = false,
    val users: List<String> = emptyList()
)
