/*
 * Names the three channel kinds and parses them from text.
 */
package com.midedor.shared.domain.model

/**
 * Tipo de canal del chat.
 */
enum class ChannelType {
    PUBLIC, PREMIUM, DIRECT;

    companion object {
        /**
         * Matches names case-insensitively, so "direct" gives DIRECT, and any unmatched value
         * yields PUBLIC.
         */
        fun fromString(value: String): ChannelType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: PUBLIC
    }
}
