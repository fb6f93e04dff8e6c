package com.midedor.app.media

import android.content.Context
import android.media.MediaRecorder

/** Records the microphone to an AAC file in the cache folder. */
class AudioRecorder(context: Context) : CacheFileRecorder(context, "voice_", ".m4a") {

    override fun MediaRecorder.configure() {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    }

    /** The peak amplitude since the last call, 0 when not recording. */
    fun getAmplitude(): Int = recorder?.let { runCatching { it.maxAmplitude }.getOrDefault(0) } ?: 0
}
