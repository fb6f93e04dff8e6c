/*
 * Kinds of message content, with a lenient parser from text.
 */
package com.midedor.shared.domain.model

enum class MessageType {
    TEXT,
    VOICE,
    VIDEO,
    IMAGE,
    SYSTEM;

    companion object {
        /**
         * Names match case-insensitively, so "Voice" gives VOICE; any unmatched text yields TEXT.
         */
        fun fromString(value: String): MessageType =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: TEXT
    }
}
