/*
 * Drives a sentence shadowing screen and exposes everything the screen shows as one immutable
 * state. On creation it fetches up to 200 library units and opens one. Pressing to record calls
 * startRecording, and releasing calls stopAndEvaluate. That sends the audio for recognition, then
 * askFeedback streams an AI comment comparing the original sentence with the recognized text, and
 * a learning record is reported. playOriginal plays server audio for the sentence, falling back to
 * system speech. CompanionHub is told thinking when evaluation starts and idle when it ends or
 * fails.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.audio.AudioRecorder
import com.mia.english.audio.SystemTts
import com.mia.english.data.model.ChatStreamRequest
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import com.mia.english.ui.components.CompanionHub
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 跟读页 ViewModel：进入即拉单元 → 打开单元 → 按住录音 → ASR 转写 →
 * AI 流式点评（复用 chatStream）→ 上报学习时长。伙伴形象的思考/空闲状态由 CompanionHub 驱动。
 */
class ShadowViewModel(
    private val repo: MiaRepository,
    private val recorder: AudioRecorder,
    private val tts: SystemTts,
    private val initialUnitId: String? = null,
) : ViewModel() {

    /**
     * Every change replaces the whole value with a copy of the current one, so fields not named in
     * copy keep their previous values.
     */
    private val _state = MutableStateFlow(ShadowUiState())
    val state: StateFlow<ShadowUiState> = _state.asStateFlow()

    init {
        // Speech init runs in its own coroutine so unit loading does not wait for it.
        viewModelScope.launch { tts.init() }
        loadUnits()
    }

    /** 拉单元列表，优先打开 initialUnitId 对应的单元，否则打开第一个单元 */
    fun loadUnits() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.libraryUnits(null, 200)) {
                is DataResult.Success -> {
                    val list = r.data.units
                    _state.value = _state.value.copy(loading = false, units = list)
                    // Prefers initialUnitId only when the fetched list contains it; an id missing
                    // from units A and B falls back to opening A.
                    val target = initialUnitId?.takeIf { id -> list.any { it.unitId == id } }
                        ?: list.firstOrNull()?.unitId
                    // An empty list leaves unit unset and shows no error.
                    if (target != null) openUnit(target) else _state.value = _state.value.copy(loading = false)
                }
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = "内容加载失败：${r.message}")
            }
        }
    }

    /** 打开指定单元详情，切到它的句子 */
    fun openUnit(unitId: String) {
        viewModelScope.launch {
            // Clears the previous sentence's recognition, feedback and position before the fetch,
            // so even a failed load resets index to 0.
            _state.value = _state.value.copy(loading = true, asrText = null, feedback = "", index = 0, error = null)
            when (val r = repo.libraryUnit(unitId)) {
                is DataResult.Success -> {
                    val detail = r.data
                    if (detail.sentences.isEmpty()) {
                        _state.value = _state.value.copy(loading = false, unit = null,
                            error = "该单元暂无跟读句（数据待补）")
                    } else {
                        _state.value = _state.value.copy(loading = false, unit = detail)
                    }
                }
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    fun prev() {
        // Moving to another sentence drops the old recognition result and feedback.
        _state.value.let { s -> if (s.index > 0) _state.value = s.copy(index = s.index - 1, asrText = null, feedback = "") }
    }
    fun next() {
        _state.value.let { s ->
            val max = (s.unit?.sentences?.size ?: 1) - 1
            if (s.index < max) _state.value = s.copy(index = s.index + 1, asrText = null, feedback = "")
        }
    }

    // ── 录音（按住说话）──
    /** 开始录音，返回录音器的启动结果 */
    fun startRecording(): Result<Unit> {
        // A second press while recording reports success without restarting the recorder.
        if (_state.value.recording) return Result.success(Unit)
        val r = recorder.start()
        if (r.isSuccess) _state.value = _state.value.copy(recording = true, error = null)
        else _state.value = _state.value.copy(error = r.exceptionOrNull()?.message)
        return r
    }

    /** 松开：停止录音 → ASR 转写 → AI 点评 */
    fun stopAndEvaluate() {
        val rec = recorder.stop()
        // A null result from stop is treated as a recording too short to submit.
        if (rec == null) {
            _state.value = _state.value.copy(recording = false, error = "录音太短，按住多读一会儿再提交")
            return
        }
        // busy covers only the recognition request; streaming covers the feedback that follows.
        _state.value = _state.value.copy(recording = false, busy = true, asrText = null, feedback = "", error = null)
        CompanionHub.onThinking()
        viewModelScope.launch {
            when (val asr = repo.asr(rec.base64, rec.format, rec.durationSec)) {
                is DataResult.Success -> {
                    // Blank recognition is replaced by a placeholder so the feedback prompt still
                    // has text to compare.
                    val said = asr.data.text.ifBlank { "（未识别到内容）" }
                    _state.value = _state.value.copy(busy = false, asrText = said)
                    // 请 AI 点评本次跟读
                    askFeedback(said)
                    // 上报学习时长
                    repo.reportLearning("read_aloud", _state.value.unit?.unitId, rec.durationSec / 60)
                }
                is DataResult.Failure -> {
                    _state.value = _state.value.copy(busy = false, error = "识别失败：${asr.message}")
                    CompanionHub.onIdle()
                }
            }
        }
    }

    /** 请 AI 点评本次跟读：用 chatStream 流式拉取一段文字 */
    private fun askFeedback(said: String) {
        // Without a current sentence no feedback is requested.
        val sentence = _state.value.sentence?.text ?: return
        val prompt = buildString {
            append("我在跟读英语句子。\n")
            append("原句：").append(sentence).append("\n")
            append("我的朗读被识别为：").append(said).append("\n")
            append("请用中文简短点评（80字以内）：1) 是否读错单词；2) 最需要改进的1点。不要客套。")
        }
        _state.value = _state.value.copy(feedback = "", streaming = true)
        viewModelScope.launch {
            val sb = StringBuilder()
            try {
                repo.chatStream(ChatStreamRequest(prompt, "doudou-shadow", "user"))
                    .collect { ev ->
                        when {
                            // Each delta is appended and the whole accumulated text is published,
                            // so feedback grows as chunks arrive.
                            ev.type == "delta" && !ev.text.isNullOrEmpty() -> {
                                sb.append(ev.text)
                                _state.value = _state.value.copy(feedback = sb.toString())
                            }
                            // A nonzero code shows an error and clears streaming, but collection
                            // continues until the flow ends.
                            ev.code != null && ev.code != 0 -> {
                                _state.value = _state.value.copy(streaming = false, error = ev.message ?: "AI 点评失败(${ev.code})")
                            }
                            else -> Unit
                        }
                    }
            } catch (e: Exception) {
                _state.value = _state.value.copy(streaming = false, error = "AI 点评失败：${e.message}")
                CompanionHub.onIdle()
                // Returns early so the normal completion below does not run a second reset.
                return@launch
            }
            _state.value = _state.value.copy(streaming = false)
            CompanionHub.onIdle()
        }
    }

    // ── 原句听 ── 优先服务端朗读；失败则系统 TTS
    fun playOriginal() {
        val sentence = _state.value.sentence ?: return
        // Pressing while playing acts as a stop.
        if (_state.value.playing) {
            tts.stop(); _state.value = _state.value.copy(playing = false); return
        }
        _state.value = _state.value.copy(playing = true)
        viewModelScope.launch {
            var played = false
            // Any failure of the server request yields a null url and goes straight to system
            // speech.
            val url = (repo.tts(sentence.text) as? DataResult.Success)?.data?.audioUrl
            if (!url.isNullOrBlank()) played = tts.playUrl(url)
            if (played) _state.value = _state.value.copy(ttsSource = "server")
            else { tts.speak(sentence.text); _state.value = _state.value.copy(ttsSource = "system") }
            _state.value = _state.value.copy(playing = false)
        }
    }

    override fun onCleared() {
        // Releases the recorder and speech engine when the ViewModel is destroyed.
        recorder.cancel()
        tts.shutdown()
        super.onCleared()
    }
}
