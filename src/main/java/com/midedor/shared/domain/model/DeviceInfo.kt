/*
 * Four optional device details, each defaulting to null when not given.
 */
package com.midedor.shared.domain.model

data class DeviceInfo(
    val platform: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val deviceName: String? = null,
)
