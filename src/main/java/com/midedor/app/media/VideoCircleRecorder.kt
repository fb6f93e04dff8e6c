package com.midedor.app.media

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** Records a square video circle from the camera, with sound, to an MP4 file in the cache folder. */
class VideoCircleRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    fun startRecording(): File? {
        release()
        val output = File.createTempFile("circle_", ".mp4", context.cacheDir)
        @Suppress("DEPRECATION") // MediaRecorder(Context) needs API 31; minSdk is 26
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(480, 480)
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

    fun release() {
        recorder?.release()
        recorder = null
        file = null
    }
}
