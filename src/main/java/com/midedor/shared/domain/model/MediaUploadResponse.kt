/*
 * The result of an upload: the file's url and an optional thumbnail url.
 */
package com.midedor.shared.domain.model

data class MediaUploadResponse(
    val url: String,
    val thumbnailUrl: String? = null,
)
