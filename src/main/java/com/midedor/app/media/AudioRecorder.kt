package com.midedor.app.media

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** Records the microphone to an AAC file in the cache folder. */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    fun startRecording(): File? {
        release()
        val output = File.createTempFile("voice_", ".m4a", context.cacheDir)
        @Suppress("DEPRECATION") // MediaRecorder(Context) needs API 31; minSdk is 26
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(output.absolutePath)
            prepare()
            start()
        }
        file = output
        return output
    }

    fun stopRecording(): File? {
        val output = file
        runCatching { recorder?.stop() }
        release()
        return output
    }

    fun cancelRecording() {
        val output = file
        runCatching { recorder?.stop() }
        release()
        output?.delete()
    }

    /** The peak amplitude since the last call, 0 when not recording. */
    fun getAmplitude(): Int = recorder?.let { runCatching { it.maxAmplitude }.getOrDefault(0) } ?: 0

    fun release() {
        recorder?.release()
        recorder = null
        file = null
    }
}
