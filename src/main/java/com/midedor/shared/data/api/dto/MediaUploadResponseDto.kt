/*
 * Serializable reply to a media upload, holding a required url and an optional thumbnail read from
 * the thumbnail_url key that decodes as null when absent.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadResponseDto(
    val url: String,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null
)
