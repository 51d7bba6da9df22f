/*
 * Keeps one VoiceUiState in a StateFlow, and every method replaces it with a copy of the current
 * value. A voice turn runs like this: startRecording sets the recording flag, then transcribe
 * stops the recorder and sends the clip to repo.asr on viewModelScope. The trimmed text then goes
 * either to send or into the draft field. send adds the user message, streams reply chunks into
 * the streaming field and then adds the finished assistant message. If autoSpeak is on, it plays
 * server audio or falls back to system TTS. Quiz cards that arrive on the stream enable openQuiz,
 * and onQuizFinished closes the quiz.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.audio.AudioRecorder
import com.mia.english.audio.SystemTts
import com.mia.english.data.model.ChatMessage
import com.mia.english.data.model.ChatStreamRequest
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import com.mia.english.ui.components.CompanionHub
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 语音对话。流程：录音 → ASR 转文字 → 发给 AI 流式回复 → (可选)自动 TTS 播报 → 收到测验卡后可开测验。
 *
 * 两套姿态由调用方决定：主流程 [stopAndSend] 转写后直接发送并回复；稳定路径 [stopToDraft]
 * 仅转写成草稿字（不发送、不播报）供调用方过目后手动发送。
 */
class VoiceChatViewModel(
    private val repo: MiaRepository,
    private val recorder: AudioRecorder,
    private val tts: SystemTts,
) : ViewModel() {

    /**
     * The greeting is a real entry in messages, so it is also sent to the AI as part of the
     * history in send.
     */
    private val _state = MutableStateFlow(
        VoiceUiState(
            messages = listOf(
                ChatMessage("assistant", "点下面的按钮说话，我会听你说，也会开口回答。"),
            ),
        )
    )
    val state: StateFlow<VoiceUiState> = _state.asStateFlow()

    /**
     * TTS setup runs once for each ViewModel and is paired with tts.shutdown in onCleared.
     */
    init { viewModelScope.launch { tts.init() } }

    fun toggleAutoSpeak() {
        _state.value = _state.value.copy(autoSpeak = !_state.value.autoSpeak)
    }

    /**
     * Returns the recorder's Result unchanged. On failure only error is set, and the recording
     * flag keeps its previous value.
     */
    fun startRecording() = recorder.start().also { r ->
        _state.value = if (r.isSuccess) _state.value.copy(recording = true, error = null)
        else _state.value.copy(error = r.exceptionOrNull()?.message)
    }

    /** 主流程：转写后立即发送给 AI。 */
    fun stopAndSend() = transcribe { send(it) }

    /**
     * 稳定路径：转写后**不发送**，只把识别出的稿字落到草稿里（[VoiceUiState.transcribedDraft]），
     * 由调用方过目/编辑后手动发送。
     */
    fun stopToDraft() = transcribe { text ->
        _state.value = _state.value.copy(busy = false, transcribedDraft = text)
    }

    /**
     * Throws the recording away without running ASR, and leaves busy and any draft as they are.
     */
    fun cancelRecording() {
        recorder.cancel()
        _state.value = _state.value.copy(recording = false, error = null)
    }

    /** 草稿已被调用方消费后清掉，免得重入再写。 */
    fun clearTranscribedDraft() {
        _state.value = _state.value.copy(transcribedDraft = null)
    }

    /** 共用尾部：stop 录音 → ASR，成功把识别文本交给 [onRecognized]。 */
    private fun transcribe(onRecognized: (String) -> Unit) {
        val rec = recorder.stop()
        // A null result is reported as a recording that was too short, and busy is never
        // set.
        if (rec == null) {
            _state.value = _state.value.copy(recording = false, error = "录音太短")
            return
        }
        // busy stays true until ASR returns. On the send path, send keeps it true until
        // the reply finishes.
        _state.value = _state.value.copy(recording = false, busy = true, error = null)
        viewModelScope.launch {
            // Padding is trimmed, so "  hi " becomes "hi". A whitespace-only transcript becomes
            // empty and ends with the retry message instead of calling onRecognized.
            when (val asr = repo.asr(rec.base64, rec.format, rec.durationSec)) {
                is DataResult.Success -> {
                    val text = asr.data.text.trim()
                    if (text.isEmpty()) {
                        _state.value = _state.value.copy(busy = false, error = "没听清，再说一次？")
                    } else onRecognized(text)
                }
                is DataResult.Failure ->
                    _state.value = _state.value.copy(busy = false, error = "识别失败：${asr.message}")
            }
        }
    }

    fun send(text: String) {
        // Blank input returns without changing any state, so busy is not set.
        if (text.isBlank()) return
        // history is built before the state update, so it already holds the new user message. With
        // the greeting and 12 earlier messages it has 14 entries, and the request below carries
        // only the last 10.
        val history = _state.value.messages + ChatMessage("user", text)
        // Resetting streaming to "" clears any text left over from the previous reply.
        _state.value = _state.value.copy(
            messages = history, busy = true, streaming = "", error = null
        )
        CompanionHub.onThinking()

        viewModelScope.launch {
            val sb = StringBuilder()
            try {
                repo.chatStream(
                    ChatStreamRequest(text, "kiki-voice", "user", history.takeLast(10))
                ).collect { ev ->
                    when {
                        // Delta events with null or empty text add nothing.
                        ev.type == "delta" && !ev.text.isNullOrEmpty() -> {
                            sb.append(ev.text)
                            // streaming always holds the whole reply so far, not just the
                            // latest chunk.
                            _state.value = _state.value.copy(streaming = sb.toString())
                        }
                        // A later quiz event replaces earlier cards. A missing sourceIntent falls
                        // back to "quiz".
                        ev.type == "quiz" && ev.cards.isNotEmpty() -> {
                            _state.value = _state.value.copy(
                                quizCards = ev.cards,
                                quizSourceIntent = ev.sourceIntent ?: "quiz"
                            )
                        }
                        // Events whose code is null or 0 and that are neither delta nor quiz match
                        // no branch and are ignored.
                        ev.code != null && ev.code != 0 -> {
                            _state.value = _state.value.copy(
                                busy = false, streaming = "",
                                error = ev.message ?: "AI 出错(${ev.code})"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // On an exception the partial text in sb is not added to messages.
                _state.value = _state.value.copy(busy = false, streaming = "", error = "AI 出错：${e.message}")
                return@launch
            }

            // An empty reply is shown as the placeholder message, but reply stays empty, so
            // nothing is spoken.
            val reply = sb.toString().trim()
            _state.value = _state.value.copy(
                messages = _state.value.messages + ChatMessage("assistant", reply.ifEmpty { "（没有返回内容）" }),
                busy = false, streaming = "",
            )

            // CompanionHub is set back to idle here only when no audio will play.
            if (!_state.value.autoSpeak || reply.isEmpty()) {
                CompanionHub.onIdle()
                return@launch
            }
            // 优先播放服务端合成的音频，失败或无地址时退回系统 TTS
            val url = (repo.tts(reply.take(300)) as? DataResult.Success)?.data?.audioUrl
            if (!url.isNullOrBlank() && tts.playUrl(url)) return@launch
            tts.speak(reply)
        }
    }

    fun openQuiz() {
        // Without cards this does nothing.
        if (_state.value.quizCards.isNotEmpty()) _state.value = _state.value.copy(quizActive = true)
    }

    fun onQuizFinished(miaReply: String) {
        // A blank miaReply still closes the quiz but adds no message.
        _state.value = _state.value.copy(
            messages = if (miaReply.isBlank()) _state.value.messages
                       else _state.value.messages + ChatMessage("assistant", miaReply),
            quizActive = false,
        )
        if (_state.value.autoSpeak && miaReply.isNotBlank()) {
            viewModelScope.launch {
                // Same audio choice as in send: server URL first, then system TTS, with the same
                // 300-character limit.
                val url = (repo.tts(miaReply.take(300)) as? DataResult.Success)?.data?.audioUrl
                if (!url.isNullOrBlank() && tts.playUrl(url)) return@launch
                tts.speak(miaReply)
            }
        }
    }

    fun stopSpeaking() = tts.stop()

    override fun onCleared() {
        // The recording in progress is dropped and the TTS engine is released before the ViewModel
        // is torn down.
        recorder.cancel()
        tts.shutdown()
        super.onCleared()
    }
}
