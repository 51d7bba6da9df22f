/*
 * Drives a pronunciation-practice screen: it holds a target sentence, records the user reading it,
 * sends the clip to the repository for scoring and plays a reference reading. All screen state
 * lives in one PronounceUiState flow, and each action replaces it through copy. startRecording
 * must come before stopAndEvaluate, which stops the recorder and launches the scoring request.
 * CompanionHub shows thinking while a request runs, then shows happy or idle. Playback tries
 * server audio first and falls back to local speech.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.audio.AudioRecorder
import com.mia.english.audio.SystemTts
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import com.mia.english.ui.components.CompanionHub
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PronounceViewModel(
    private val repo: MiaRepository,
    private val recorder: AudioRecorder,
    private val tts: SystemTts,
) : ViewModel() {

    companion object {
        /** 总分达到此值（且为真实评测）时陪伴角色显示开心。 */
        const val SCORE_HAPPY = 80
    }

    private val _state = MutableStateFlow(PronounceUiState())
    val state: StateFlow<PronounceUiState> = _state.asStateFlow()

    init { viewModelScope.launch { tts.init() } }

    /** 让用户改目标句子。 */
    fun setText(v: String) { _state.value = _state.value.copy(text = v, result = null, error = null) }

    /** 开始录音。 */
    fun startRecording() = recorder.start().also { r ->
        if (r.isSuccess) {
            _state.value = _state.value.copy(recording = true, result = null, error = null)
        } else {
            _state.value = _state.value.copy(error = r.exceptionOrNull()?.message)
        }
    }

    /** 停录 → 提交评测。 */
    fun stopAndEvaluate() {
        // The recorder is stopped before the text check, so an empty sentence still ends recording
        // and the clip is dropped.
        val clip = recorder.stop()
        if (clip == null) {
            _state.value = _state.value.copy(recording = false, error = "录音太短，读完再提交")
            return
        }
        val text = _state.value.text.trim()
        if (text.isEmpty()) {
            _state.value = _state.value.copy(recording = false, error = "请先填写要跟读的句子")
            return
        }
        // busy stays true until one of the result branches below clears it.
        _state.value = _state.value.copy(recording = false, busy = true, error = null)
        CompanionHub.onThinking()                       // 陪伴：评测中
        viewModelScope.launch {
            when (val r = repo.pronounce(text, clip.base64, clip.format)) {
                is DataResult.Success -> {
                    _state.value = _state.value.copy(busy = false, result = r.data)
                    // 陪伴：高分（且是真实评测）→ 开心，其余回 idle
                    if (r.data.overall >= SCORE_HAPPY && !r.data.simulated) {
                        CompanionHub.onHappy()
                    } else {
                        CompanionHub.onIdle()
                    }
                }
                is DataResult.Failure -> {
                    _state.value = _state.value.copy(busy = false, error = r.message)
                    CompanionHub.onIdle()
                }
            }
        }
    }

    /** 听标准发音：调服务端 TTS，拿不到就本地 TTS 兜底。 */
    private var playSeq = 0   // 仅最新一次播放结束时才清除"播放中"状态
    fun playModel() {
        val t = _state.value.text
        if (t.isBlank()) return
        // Each call takes a new sequence number, so if a second play starts before the first
        // finishes, only the second clears playing.
        val seq = ++playSeq
        _state.value = _state.value.copy(playing = true)
        viewModelScope.launch {
            val r = repo.tts(t)
            val url = if (r is DataResult.Success) r.data?.audioUrl else null
            // Local speech is used when the request fails, the URL is blank or playUrl returns
            // false.
            if (url.isNullOrBlank() || !tts.playUrl(url)) tts.speak(t)
            if (seq == playSeq) _state.value = _state.value.copy(playing = false)
        }
    }

    /**
     * Cancels any recording and shuts down the speech engine when the ViewModel is destroyed.
     */
    override fun onCleared() { recorder.cancel(); tts.shutdown(); super.onCleared() }
}
