package com.midedor.app.media

import android.content.Context
import android.media.MediaRecorder

/** Records a square video circle from the camera, with sound, to an MP4 file in the cache folder. */
class VideoCircleRecorder(context: Context) : CacheFileRecorder(context, "circle_", ".mp4") {

    override fun MediaRecorder.configure() {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setVideoSource(MediaRecorder.VideoSource.CAMERA)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        setVideoSize(480, 480)
    }
}
