/*
 * Records microphone audio into a timestamped m4a in the app cache directory and returns it as a
 * RecordedAudio carrying the Base64 text of the whole file. start configures and starts a
 * MediaRecorder, stop finishes it and reads the file, and cancel discards it. stop, cancel and a
 * failed start all go through safeRelease, which drops the recorder and clears the running flag.
 * The four private fields hold the state of a single recording, so one instance tracks at most one
 * at a time.
 */
package com.mia.english.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.Base64

/**
 * 语音录制：用系统 MediaRecorder 录成 m4a（AAC，16kHz 单声道）。
 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startedAt = 0L
    private var running = false

    val isRecording get() = running

    /** 开始录音；需已授予 RECORD_AUDIO。失败返回 Result.failure。 */
    fun start(): Result<Unit> {
        // A second start while recording is a no-op success and keeps the current file.
        if (running) return Result.success(Unit)
        return try {
            val f = File(context.cacheDir, "rec_${System.currentTimeMillis()}.m4a")
            @Suppress("DEPRECATION")
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            // Held at once, so safeRelease frees it when a step below throws.
            recorder = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(16000)
            r.setAudioEncodingBitRate(64000)
            r.setAudioChannels(1)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            // These are set only after start succeeds, so a failed start leaves running false.
            outFile = f
            startedAt = System.currentTimeMillis()
            running = true
            Result.success(Unit)
        } catch (e: Exception) {
            safeRelease()
            Result.failure(IllegalStateException("无法开始录音：${e.message}", e))
        }
    }

    /** 停止并返回录音；文件不存在或小于 400 字节时返回 null。
     *  停止本身失败（如录音太短触发 stop failed）也按"不成功"丢弃并清理，跌回可恢复状态。 */
    fun stop(): RecordedAudio? {
        if (!running) return null
        val f = outFile
        // Whole seconds, rounded down and never below 1: 2.7 s gives 2, 0.4 s gives 1.
        val sec = ((System.currentTimeMillis() - startedAt) / 1000).toInt().coerceAtLeast(1)
        // A throwing stop is caught as false, so the recorder is still released on the next line.
        val stopOk = try { recorder?.stop(); true } catch (_: Exception) { false }
        safeRelease()
        if (!stopOk || f == null || !f.exists() || f.length() < 400) { f?.delete(); return null }
        // The whole file is read into memory before encoding.
        val b64 = Base64.getEncoder().encodeToString(f.readBytes())
        return RecordedAudio(f, sec, b64, "m4a")
    }

    /** 取消录音并删除文件。 */
    fun cancel() {
        safeRelease()
        outFile?.delete()
        outFile = null
    }

    private fun safeRelease() {
        // Each call has its own try, so a failing reset still lets release run and the fields get
        // cleared.
        try { recorder?.reset() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        running = false
    }
}
