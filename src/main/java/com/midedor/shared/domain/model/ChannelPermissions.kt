/*
 * Per-channel switches for text, voice, video and reactions, all enabled by default.
 */
package com.midedor.shared.domain.model

data class ChannelPermissions(
    val allowText: Boolean = true,
    val allowVoice: Boolean = true,
    val allowVideo: Boolean = true,
    val allowReactions: Boolean = true,
)
