/*
 * Uploads raw bytes to the server as a multipart form with a single part, with one public method
 * per media kind that fixes the endpoint path and the part's Content-Type. All of them pass
 * through the private upload, which sends the form through the shared ApiClient's httpClient and
 * decodes the reply as MediaUploadResponseDto.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.MediaUploadResponseDto
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.HttpHeaders

class MediaApi(private val apiClient: ApiClient) {

    suspend fun uploadImage(bytes: ByteArray, filename: String): MediaUploadResponseDto {
        return upload("/api/v1/media/upload", bytes, filename, "image/*")
    }

    suspend fun uploadVoice(bytes: ByteArray, filename: String): MediaUploadResponseDto {
        return upload("/api/v1/media/upload/voice", bytes, filename, "audio/ogg")
    }

    suspend fun uploadVideo(bytes: ByteArray, filename: String): MediaUploadResponseDto {
        return upload("/api/v1/media/upload/video", bytes, filename, "video/mp4")
    }

    suspend fun uploadAvatar(bytes: ByteArray, filename: String): MediaUploadResponseDto {
        return upload("/api/v1/media/upload/avatar", bytes, filename, "image/*")
    }

    private suspend fun upload(
        path: String,
        bytes: ByteArray,
        filename: String,
        contentType: String,
    ): MediaUploadResponseDto {
        // The path carries no host, so it is resolved against the defaults httpClient is
        // configured with, and body() decodes the response into the return type.
        return apiClient.httpClient.submitFormWithBinaryData(
            url = path,
            formData = formData {
                append(
                    key = "file",
                    value = bytes,
                    headers = io.ktor.http.Headers.build {
                        append(HttpHeaders.ContentType, contentType)
                        // The bytes go under the form key file, and the caller's filename is
                        // placed into the quoted value as given.
                        append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                    },
                )
            },
        ).body()
    }
}
