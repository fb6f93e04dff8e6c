package com.midedor.app.media

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** Records with MediaRecorder to a new file in the cache folder; subclasses pick sources and formats. */
abstract class CacheFileRecorder(
    private val context: Context,
    private val prefix: String,
    private val suffix: String,
) {
    protected var recorder: MediaRecorder? = null
    private var file: File? = null

    protected abstract fun MediaRecorder.configure()

    fun startRecording(): File? {
        release()
        val output = File.createTempFile(prefix, suffix, context.cacheDir)
        @Suppress("DEPRECATION") // MediaRecorder(Context) needs API 31; minSdk is 26
        recorder = MediaRecorder().apply {
            configure()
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
        stopRecording()?.delete()
    }

    fun release() {
        recorder?.release()
        recorder = null
        file = null
    }
}
