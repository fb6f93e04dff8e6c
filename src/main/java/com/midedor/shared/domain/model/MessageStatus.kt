/*
 * Delivery states of a message, with a lenient parser from text.
 */
package com.midedor.shared.domain.model

enum class MessageStatus {
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED;

    companion object {
        /**
         * Names match case-insensitively, so "read" gives READ; unmatched text yields SENT rather
         * than an error.
         */
        fun fromString(value: String): MessageStatus =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: SENT
    }
}
