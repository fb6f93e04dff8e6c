/*
 * Carries a quoted message's author and text, optionally its id.
 */
package com.midedor.app.ui.chat

data class ReplyQuote(
    val messageId: String? = null,
    val authorName: String,
    val text: String
)
