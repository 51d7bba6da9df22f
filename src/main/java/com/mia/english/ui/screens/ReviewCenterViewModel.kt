/*
 * Runs a review screen whose whole state is one ReviewCenterUiState in a StateFlow, always
 * replaced through copy(). load() fetches the error list, the due word and sentence items and a
 * summary, then turns them into ReviewCard queues. start() copies one group's queue into a
 * session. answer() submits one card at a time and moves the cursor forward. Reaching the end of
 * the queue triggers refreshAfterReview(), which reloads everything, and exit() ends the session
 * and reloads as well.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.audio.SystemTts
import com.mia.english.data.model.SrsDueItemDto
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReviewCenterViewModel(
    private val repo: MiaRepository,
    private val tts: SystemTts,
) : ViewModel() {

    private val _state = MutableStateFlow(ReviewCenterUiState())
    val state: StateFlow<ReviewCenterUiState> = _state.asStateFlow()
    /**
     * Holds the submission currently running, so answer() can ignore taps until that submission
     * completes.
     */
    private var answerJob: Job? = null

    init {
        // Loading starts as soon as the ViewModel is built, so the first state seen has loading
        // set.
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null, loadFailed = false)
            // 三个列表和汇总并发拉，任一失败 → 整屏 error
            val errDeferred = async { repo.dueReviews(50) }
            val wordDeferred = async { repo.srsDue(ReviewGroup.WORD.key, 50) }
            val senDeferred = async { repo.srsDue(ReviewGroup.SENTENCE.key, 50) }
            val sumDeferred = async { repo.srsSummary() }
            val errR = errDeferred.await()
            val wordR = wordDeferred.await()
            val senR = senDeferred.await()
            val sumR = sumDeferred.await()
            // Failures are checked in list order, so only the first message is shown; for example,
            // if both the word list and the summary fail, the word list's message becomes error.
            val firstErr = listOf(errR, wordR, senR, sumR)
                .mapNotNull { (it as? DataResult.Failure)?.message }
                .firstOrNull()
            if (firstErr != null) {
                // Queues and counts are emptied, but the summary totals and intervals keep their
                // previous values.
                _state.value = _state.value.copy(
                    loading = false,
                    error = firstErr,
                    loadFailed = true,
                    errorQueue = emptyList(),
                    errorCount = 0,
                    wordQueue = emptyList(),
                    wordCount = 0,
                    sentenceQueue = emptyList(),
                    sentenceCount = 0,
                )
                return@launch
            }
            // These casts rely on the check above: reaching this point means none of the four
            // results was a Failure.
            val errData = (errR as DataResult.Success).data
            val wordData = (wordR as DataResult.Success).data
            val senData = (senR as DataResult.Success).data
            val sum = (sumR as DataResult.Success).data

            // Error ids are stored as strings so that all three groups share ReviewCard.id;
            // answer() turns them back into numbers with toLongOrNull.
            val errQueue = errData.list.map {
                // 错题没有单独的音标 / 释义，phonetic / meaning 取默认值
                ReviewCard(
                    group = ReviewGroup.ERROR,
                    id = it.errorId.toString(),
                    title = it.text.ifBlank { "（本题无可显示文本）" },
                    unitId = it.unitId,
                    mastery = it.mastery,
                    reviewCount = it.reviewCount,
                )
            }
            val wordQueue = wordData.items.map { it.toCard(ReviewGroup.WORD) }
            val senQueue = senData.items.map { it.toCard(ReviewGroup.SENTENCE) }

            _state.value = _state.value.copy(
                loading = false,
                error = null,
                loadFailed = false,
                errorQueue = errQueue,
                errorCount = errData.list.size,
                wordQueue = wordQueue,
                wordCount = wordData.items.size,
                sentenceQueue = senQueue,
                sentenceCount = senData.items.size,
                wordDueFromSummary = sum.word.due,
                wordTotal = sum.word.total,
                sentenceDueFromSummary = sum.sentence.due,
                sentenceTotal = sum.sentence.total,
                intervals = errData.intervals,
            )
        }
    }

    /** 进入指定组复习；空队列直接返回。 */
    fun start(group: ReviewGroup) {
        // The chosen queue is copied into queue, so a later load() that replaces errorQueue or
        // wordQueue leaves the running session's list unchanged.
        val q = when (group) {
            ReviewGroup.ERROR -> _state.value.errorQueue
            ReviewGroup.WORD -> _state.value.wordQueue
            ReviewGroup.SENTENCE -> _state.value.sentenceQueue
        }
        if (q.isEmpty()) {
            return
        }
        // Every session starts at card 0 with both tallies at zero.
        _state.value = _state.value.copy(
            activeGroup = group,
            queue = q,
            cursor = 0,
            correctCount = 0,
            wrongCount = 0,
            lastMsg = null,
            finished = false,
            reviewing = true,
        )
    }

    fun answer(correct: Boolean) {
        // No request is made unless the state yields a current card and a group has been chosen
        // through start().
        val cur = _state.value.current ?: return
        val group = _state.value.activeGroup ?: return
        // A second tap while this card's answer is in flight is ignored, so no card is skipped.
        if (answerJob?.isActive == true) return
        answerJob = viewModelScope.launch {
            val outcome: ReviewSubmitOutcome = when (group) {
                ReviewGroup.ERROR -> {
                    // An id that is not a number is sent as 0 rather than skipped.
                    val errorId = cur.id.toLongOrNull() ?: 0L
                    when (val r = repo.reviewResult(errorId, correct)) {
                        is DataResult.Success -> ReviewSubmitOutcome(
                            true,
                            if (r.data.graduated) "已掌握，退出复习计划 🎉"
                            else "下次 ${r.data.intervalDays} 天后 · 掌握度 ${r.data.mastery}%",
                        )
                        is DataResult.Failure -> ReviewSubmitOutcome(false, r.message)
                    }
                }
                ReviewGroup.WORD,
                ReviewGroup.SENTENCE, -> {
                    // Word and sentence cards go to the same endpoint, told apart only by
                    // group.key.
                    when (val r = repo.srsSubmit(group.key, cur.id, correct)) {
                        is DataResult.Success -> ReviewSubmitOutcome(
                            true,
                            if (r.data.graduated) "已掌握，退出复习计划 🎉"
                            else "下次 ${r.data.intervalDays} 天后 · 掌握度 ${r.data.mastery}%",
                        )
                        is DataResult.Failure -> ReviewSubmitOutcome(false, r.message)
                    }
                }
            }

            // On failure the cursor stays where it is, so the same card is shown again, with the
            // message in both error and toast.
            if (!outcome.ok) {
                // 失败留在当前题，吐提示，不刷新队列
                _state.value = _state.value.copy(
                    error = outcome.msg,
                    toast = "提交失败：${outcome.msg}",
                )
                return@launch
            }

            // Example: with 3 cards and cursor 2, nextCursor is 3, so done is true, reviewing
            // turns false and the refresh runs; from cursor 0, nextCursor is 1 and the session
            // continues.
            val nextCursor = _state.value.cursor + 1
            val done = nextCursor >= _state.value.queue.size

            _state.value = _state.value.copy(
                correctCount = _state.value.correctCount + if (correct) 1 else 0,
                wrongCount = _state.value.wrongCount + if (correct) 0 else 1,
                lastMsg = outcome.msg,
                cursor = nextCursor,
                finished = done,
                reviewing = !done,
            )

            if (done) {
                // The refresh runs only once the last card has been answered successfully.
                refreshAfterReview()
            }
        }
    }

    /** 复习完成后刷新今日复习计数卡（错题列表也顺带重拉）。 */
    private fun refreshAfterReview() {
        viewModelScope.launch {
            val r = repo.srsSummary()
            if (r is DataResult.Success) {
                // The summary counts are written first, and load() then fetches them again along
                // with all three lists.
                _state.value = _state.value.copy(
                    wordDueFromSummary = r.data.word.due,
                    wordTotal = r.data.word.total,
                    sentenceDueFromSummary = r.data.sentence.due,
                    sentenceTotal = r.data.sentence.total,
                )
            }
            // load() starts its own coroutine, so this coroutine ends without waiting for the
            // reload to finish.
            load()
        }
    }

    fun speak(word: String?) {
        // Null, empty or whitespace-only input becomes an empty string and returns without
        // changing any state.
        val w = word?.trim().orEmpty()
        if (w.isEmpty()) {
            return
        }
        viewModelScope.launch {
            // speaking holds the trimmed text while speech runs and is set back to null whether or
            // not the TTS calls threw.
            _state.value = _state.value.copy(speaking = w)
            runCatching {
                tts.init()
                tts.speak(w)
            }.onFailure {
                // The fallback text is used when the exception carries no message.
                _state.value = _state.value.copy(toast = "朗读失败：${it.message ?: "TTS 不可用"}")
            }
            _state.value = _state.value.copy(speaking = null)
        }
    }

    /** 退出复习状态，回错题列表并刷新。 */
    fun exit() {
        // The correct and wrong tallies are not reset here; start() resets them for the next
        // session.
        _state.value = _state.value.copy(
            activeGroup = null,
            queue = emptyList(),
            cursor = 0,
            lastMsg = null,
            finished = false,
            reviewing = false,
        )
        load()
    }

    fun clearToast() {
        // Only this method clears a toast set by answer() or speak(), because load() never touches
        // toast.
        _state.value = _state.value.copy(toast = null)
    }
}

/**
 * The title uses text, then word, then itemId, whichever is first non-null; for example, with text
 * null and word "apple" the title is "apple". Unlike error cards, a blank but non-null text is
 * kept as it is.
 */
internal fun SrsDueItemDto.toCard(group: ReviewGroup): ReviewCard = ReviewCard(
    group = group,
    id = itemId,
    title = text ?: word ?: itemId,
    phonetic = phonetic,
    meaningCn = meaningCn,
    unitId = unitId,
    mastery = mastery,
    reviewCount = reviewCount,
)
