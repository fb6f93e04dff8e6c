/*
 * Records voice messages and video circles in the channel "Общий", sends them, and checks the
 * upload and the message the server state received, as well as the recording files in the cache.
 * recordAndSend runs one full recording, then starts a second one and cancels it. After each it
 * asserts that no voice_ or circle_ file is left in cacheDir, and that cancelling adds no upload.
 * A failed upload, in contrast, leaves its file in place.
 */
package com.midedor.app.media

import com.midedor.app.AppTest
import com.midedor.app.viewmodel.ChatRoomViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaJobsTest : AppTest() {
    /**
     * listFiles() can return null, which orEmpty() turns into an empty list.
     */
    private fun recordings() = compose.activity.cacheDir.listFiles().orEmpty().filter { it.name.startsWith("voice_") || it.name.startsWith("circle_") }
    private fun sent(type: String) = stub.state.channels.getValue("ch-general").messages.filter { it.type == type && it.senderId == "u-maria" }

    private fun recordAndSend(start: String, contentType: String, type: String, shown: String) {
        tap(start)
        waitFor("Отменить запись")
        advance(2_000)
        waitFor("0:02")
        tap("Отправить запись")
        waitFor(shown)
        compose.waitUntil(5_000) { sent(type).size == 1 }
        val upload = stub.state.uploads.values.single { it.contentType == contentType }
        // The message's mediaUrl must end with the path under which the server serves that upload,
        // built from the upload's id and file name.
        assertTrue(sent(type).single().mediaUrl!!.endsWith("/media/${upload.id}/${upload.fileName}"))
        assertTrue(recordings().isEmpty())

        tap(start)
        tap("Отменить запись")
        waitGone("Отменить запись")
        // The cancelled recording adds no upload: the count for this content type stays at 1.
        assertEquals(1, stub.state.uploads.values.count { it.contentType == contentType })
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun voiceMessageIsRecordedUploadedAndSent() {
        signIn("maria@midedor.test", "maria123")
        openChannel("Общий")
        recordAndSend("Записать голосовое", "audio/mp4", "voice", "Голосовое сообщение")
    }

    @Test
    fun videoCircleIsRecordedUploadedAndSent() {
        signIn("maria@midedor.test", "maria123")
        openChannel("Общий")
        recordAndSend("Записать видеокружок", "video/mp4", "video", "Видеосообщение")
    }

    @Test
    fun failedUploadShowsTheErrorAndKeepsTheFile() {
        signIn("maria@midedor.test", "maria123")
        openChannel("Общий")
        // The server is stopped before recording, so the upload fails; exactly one recording file
        // must then remain in the cache.
        stopServer()
        tap("Записать голосовое")
        tap("Отправить запись")
        waitFor("Upload failed")
        assertEquals(1, recordings().size)
    }

    @Test
    fun amplitudeWindowKeepsTheLastFiftySamples() {
        val room = koin<ChatRoomViewModel>()
        room.initMedia(compose.activity, stub.baseUrl) { null }
        room.startVoiceRecording()
        advance(6_000)
        // Six seconds of recording produce more samples than the window holds, so the list is
        // capped at 50.
        assertEquals(50, room.uiState.amplitudes.size)
        room.cancelVoiceRecording()
    }
}
