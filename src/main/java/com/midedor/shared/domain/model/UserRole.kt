/*
 * Lists user roles and parses a name ignoring case, falling back to USER.
 */
package com.midedor.shared.domain.model

enum class UserRole {
    GUEST, USER, MODERATOR, ADMIN;

    companion object {
        fun fromString(value: String): UserRole =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: USER
    }
}
