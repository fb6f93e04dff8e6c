/*
 * Describes optional details attached to a media message, decoded from JSON with
 * kotlinx.serialization. Every MediaMetadataDto field defaults to null, so any key the server
 * omits decodes as null.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class MediaMetadataDto(
    val durationMs: Long? = null,
    val waveform: List<Float>? = null,
    val thumbnailUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fileSize: Long? = null,
    val forwardedFrom: String? = null,
    val originalMessageId: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val transcription: String? = null,
    val linkPreview: LinkPreviewDto? = null,
)

/**
 * Only url is required; a preview without it fails to decode.
 */
@Serializable
data class LinkPreviewDto(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val siteName: String? = null,
    val domain: String? = null,
)
