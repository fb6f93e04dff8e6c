/*
 * Lists verification states and parses a name ignoring case, so unknown text gives PENDING.
 */
package com.midedor.shared.domain.model

enum class VerificationStatus {
    PENDING, VERIFIED, REJECTED;

    companion object {
        fun fromString(value: String): VerificationStatus =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: PENDING
    }
}
