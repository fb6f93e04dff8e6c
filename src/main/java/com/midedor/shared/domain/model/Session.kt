/*
 * Describes a session by its creation and expiry instants; device info, IP address and the
 * current-session flag are optional.
 */
package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

data class Session(
    val id: String,
    val deviceInfo: DeviceInfo? = null,
    val ipAddress: String? = null,
    val createdAt: Instant,
    val expiresAt: Instant,
    val isCurrent: Boolean = false,
)
