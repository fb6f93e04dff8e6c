package com.midedor.app.media

import com.midedor.shared.data.api.dto.MediaUploadResponseDto
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.MediaUploadResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Posts a recorded file to the server's voice or video upload, with the bearer token. */
class MediaUploader(private val baseUrl: String, private val tokenProvider: () -> String?) {
    private val client = HttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun uploadVoice(file: File): Result<MediaUploadResponse> =
        upload("/api/v1/media/upload/voice", file, "audio/mp4")

    suspend fun uploadVideo(file: File): Result<MediaUploadResponse> =
        upload("/api/v1/media/upload/video", file, "video/mp4")

    private suspend fun upload(path: String, file: File, contentType: String) = runCatching {
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        val response = client.submitFormWithBinaryData(
            url = baseUrl + path,
            formData = formData {
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, contentType)
                    append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                })
            },
        ) {
            tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        if (!response.status.isSuccess()) error("Error ${response.status.value}")
        json.decodeFromString(MediaUploadResponseDto.serializer(), response.bodyAsText()).toDomain()
    }
}
