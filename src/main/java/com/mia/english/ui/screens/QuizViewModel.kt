/*
 * Holds one quiz round's cards, chosen answers, cursor and submit status in a StateFlow, and
 * mirrors every answer or navigation change into QuizProgressPrefs so the round can be resumed.
 * load starts the round and restores a saved snapshot only when it covers the same cards. select
 * and goto change the state and then persist it. submit sends answered and unanswered card ids to
 * the repository and clears saved progress on success; abandon clears both.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.QuizAnswerDto
import com.mia.english.data.model.QuizCardDto
import com.mia.english.data.model.QuizSubmitData
import com.mia.english.data.network.DataResult
import com.mia.english.data.network.QuizProgressPrefs
import com.mia.english.data.network.QuizProgressSnapshot
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class QuizViewModel(
    private val repo: MiaRepository,
    private val progress: QuizProgressPrefs,
) : ViewModel() {

    private val _state = MutableStateFlow(QuizUiState())
    val state: StateFlow<QuizUiState> = _state.asStateFlow()

    /** 启动新一轮：缓存命中同一份卷子则恢复进度，否则用新卡片初始化。 */
    fun load(cards: List<QuizCardDto>) {
        if (cards.isEmpty()) return
        viewModelScope.launch {
            // 已有同一份卷子的进度 → 直接恢复
            // 按 cardId 集合跟现在的 cards 列表对比：不一致就视为"换卷子"丢弃快照，
            // 免得恢复出来的 answers 对不上卡片。
            val saved = progress.load()
            // Compares card ids as sets, so order and duplicates are ignored; a snapshot for any
            // other set is dropped.
            val resumed = saved?.takeIf { snap ->
                val current = cards.map { it.cardId }.toSet()
                val snapIds = snap.cards.map { it.cardId }.toSet()
                current.isNotEmpty() && current == snapIds
            }
            _state.value = if (resumed != null) {
                QuizUiState(
                    cards = cards,
                    answers = resumed.answers,
                    cursor = resumed.cursor.coerceIn(0, (cards.size - 1).coerceAtLeast(0)),
                )
            } else {
                QuizUiState(cards = cards)
            }
        }
    }

    fun select(cardId: String, option: String) {
        // Map plus replaces any earlier choice for the same card.
        val next = _state.value.answers + (cardId to option)
        _state.value = _state.value.copy(answers = next)
        persist()
    }

    fun goto(index: Int) {
        val s = _state.value
        if (index in s.cards.indices) {
            _state.value = s.copy(cursor = index)
            persist()
        }
    }

    /** costMs - 客户端测的本轮耗时。 */
    fun submit(costMs: Long, onDone: (QuizSubmitData) -> Unit) {
        val s = _state.value
        // The submitting flag set below makes repeated taps return here until the request
        // finishes.
        if (s.submitting || s.cards.isEmpty()) return
        // 没选的题单独列出一并送给后端；已答题照常送
        val answered = s.answers
        val missed = s.cards.map { it.cardId }.filter { it !in answered }
        val ansList = s.cards.mapNotNull { c ->
            answered[c.cardId]?.let { chosen -> QuizAnswerDto(c.cardId, chosen) }
        }
        // For example, 3 cards with nothing chosen gives an empty list and 3 missed, so nothing is
        // sent.
        if (ansList.isEmpty() && missed.isNotEmpty()) {
            _state.value = s.copy(error = "还没作答，先选一下再提交")
            return
        }
        _state.value = s.copy(submitting = true, error = null)
        viewModelScope.launch {
            when (val r = repo.quizSubmit(ansList, missed, costMs)) {
                is DataResult.Failure -> _state.value = _state.value.copy(
                    submitting = false, error = "判题失败：${r.message}")
                is DataResult.Success -> {
                    // Clears the snapshot only on success, so a failed submit can still be
                    // resumed.
                    progress.clear()
                    _state.value = _state.value.copy(submitting = false, result = r.data)
                    onDone(r.data)
                }
            }
        }
    }

    /** 用户主动放弃这轮 —— 清缓存 + 重置状态 */
    fun abandon() {
        viewModelScope.launch { progress.clear() }
        // The reset happens at once, while the clear runs in the background.
        _state.value = QuizUiState()
    }

    private fun persist() {
        val s = _state.value
        // Skips saving when no round is loaded, e.g. right after abandon.
        if (s.cards.isEmpty()) return
        val snap = QuizProgressSnapshot(cards = s.cards, answers = s.answers, cursor = s.cursor)
        viewModelScope.launch { progress.save(snap) }
    }
}
