package com.mia.english.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * 朗读：系统 TextToSpeech（英文）与服务端音频（MediaPlayer）。
 *
 * speak / playUrl 挂起到读完为止；开始与结束经 [setOnUtteranceState] 通知（true = 正在读）。
 */
class SystemTts(private val context: Context) {
    private var engine: TextToSpeech? = null
    private val initLock = Mutex()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    private var player: MediaPlayer? = null
    private var playerDone: (() -> Unit)? = null
    private var onState: (Boolean) -> Unit = {}

    fun setOnUtteranceState(listener: (speaking: Boolean) -> Unit) {
        onState = listener
    }

    /** 启动 TTS 引擎；已启动时直接返回。引擎不可用时抛出异常。 */
    suspend fun init() = initLock.withLock {
        if (engine != null) return@withLock
        val status = CompletableDeferred<Int>()
        val tts = withContext(Dispatchers.Main) { TextToSpeech(context) { status.complete(it) } }
        if (status.await() != TextToSpeech.SUCCESS) {
            tts.shutdown()
            throw IllegalStateException("TTS 不可用")
        }
        tts.language = Locale.US
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = onState(true)
            override fun onDone(utteranceId: String) = finish(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = finish(utteranceId)
        })
        engine = tts
    }

    private fun finish(utteranceId: String) {
        pending.remove(utteranceId)?.complete(Unit)
        onState(false)
    }

    /** 用系统 TTS 读出 text，读完（或被 stop）后返回。 */
    suspend fun speak(text: String) {
        init()
        val tts = engine ?: return
        val id = UUID.randomUUID().toString()
        val done = CompletableDeferred<Unit>()
        pending[id] = done
        val result = withContext(Dispatchers.Main) { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) }
        if (result != TextToSpeech.SUCCESS) {
            pending.remove(id)
            throw IllegalStateException("TTS 朗读失败")
        }
        done.await()
    }

    /** 播放服务端音频，播完返回 true；地址无法播放时返回 false。 */
    suspend fun playUrl(url: String): Boolean = withContext(Dispatchers.Main) {
        stopPlayer()
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            mp.setDataSource(url)
            player = mp
            suspendCancellableCoroutine { cont ->
                val end: (Boolean) -> Unit = { ok ->
                    playerDone = null
                    onState(false)
                    if (cont.isActive) cont.resume(ok)
                }
                playerDone = { end(true) }
                mp.setOnPreparedListener { onState(true); it.start() }
                mp.setOnCompletionListener { end(true) }
                mp.setOnErrorListener { _, _, _ -> end(false); true }
                mp.prepareAsync()
            }
        } catch (_: Exception) {
            false
        } finally {
            if (player === mp) player = null
            mp.release()
        }
    }

    private fun stopPlayer() {
        runCatching { player?.stop() }
        playerDone?.invoke()
    }

    /** 停止正在读的内容，等待中的 speak / playUrl 随之返回。 */
    fun stop() {
        engine?.stop()
        pending.keys.toList().forEach { finish(it) }
        stopPlayer()
    }

    fun shutdown() {
        stop()
        engine?.shutdown()
        engine = null
    }
}
