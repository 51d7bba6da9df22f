/*
 * Keeps the error-book screen in one StateFlow of ErrorBookUiState and updates it from repository
 * calls. load fetches page 1 of the list for a filter and then the due count. remove deletes an
 * entry and drops it from the list. startReview fills a queue of due items with cursor 0, answer
 * reports each card's result and moves the cursor on, and exitReview clears the queue. Every
 * change copies the whole state, so fields a call doesn't name keep their values.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ErrorBookViewModel(private val repo: MiaRepository) : ViewModel() {
    private val _state = MutableStateFlow(ErrorBookUiState())
    val state: StateFlow<ErrorBookUiState> = _state.asStateFlow()
    /**
     * Holds the running review-result call, so answer can tell whether a request for the current
     * card is still pending.
     */
    private var answerJob: Job? = null
    /**
     * Holds the running load so that the next load can cancel it before it starts.
     */
    private var loadJob: Job? = null

    init {
        load()
    }

    /**
     * The default is read at each call, so load() with no argument reloads the current filter,
     * while load(null) clears it.
     */
    fun load(filter: String? = _state.value.filter) {
        // The due count is fetched after the list even when the list fails, and a failed count
        // keeps the previous dueCount. A newer load cancels the one in flight, so an older filter
        // can't land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, filter = filter, error = null)
            // Only the first page is requested, and items is replaced rather than appended.
            when (val r = repo.errors(filter, 1)) {
                is DataResult.Success -> _state.value =
                    _state.value.copy(loading = false, items = r.data.list, total = r.data.total)
                is DataResult.Failure -> _state.value =
                    _state.value.copy(loading = false, error = r.message)
            }
            // 顺便拉到期数量
            (repo.dueReviews() as? DataResult.Success)?.let { due ->
                _state.value = _state.value.copy(dueCount = due.data.count)
            }
        }
    }

    fun remove(id: Long) {
        viewModelScope.launch {
            // On success the list is edited in place instead of reloaded, and the total is clamped
            // at 0, so a total of 0 stays 0 rather than going to -1.
            when (val r = repo.deleteError(id)) {
                is DataResult.Success -> {
                    _state.value = _state.value.copy(
                        items = _state.value.items.filterNot { it.errorId == id },
                        total = (_state.value.total - 1).coerceAtLeast(0)
                    )
                }
                is DataResult.Failure -> _state.value = _state.value.copy(error = r.message)
            }
        }
    }

    fun startReview() {
        viewModelScope.launch {
            // This shares the loading flag with load, so the screen shows one spinner for both.
            _state.value = _state.value.copy(loading = true, error = null)
            // An empty due queue is reported through error, with reviewing false.
            when (val r = repo.dueReviews()) {
                is DataResult.Success ->
                    _state.value =
                        _state.value.copy(
                            loading = false,
                            queue = r.data.list,
                            cursor = 0,
                            reviewing = r.data.list.isNotEmpty(),
                            error =
                                if (r.data.list.isEmpty()) "今天没有到期错题，明天再来" else null,
                            dueCount = r.data.count
                        )
                is DataResult.Failure ->
                    _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    fun answer(correct: Boolean) {
        // The card is captured before launching, so the result goes to this card even if the state
        // changes meanwhile.
        val cur = _state.value.current ?: return
        // A second tap while this card's answer is in flight is ignored, so no card is skipped.
        if (answerJob?.isActive == true) return
        answerJob = viewModelScope.launch {
            when (val r = repo.reviewResult(cur.errorId, correct)) {
                is DataResult.Success -> {
                    val data = r.data
                    // 更新 items 里该项的 mastery
                    val updated =
                        _state.value.items.map {
                            if (it.errorId == cur.errorId) it.copy(mastery = data.mastery) else it
                        }
                    val msg =
                        if (data.graduated) "已掌握，退出复习计划 🎉"
                        else "下次复习：${data.intervalDays} 天后 · 掌握度 ${data.mastery}%"
                    // The cursor only moves on success, so after a failure the same card can be
                    // answered again. With a queue of 3 and cursor 2, nextCursor is 3, nextHas is
                    // false and reviewing ends, but lastResult still shows the final card's
                    // message.
                    val nextCursor = _state.value.cursor + 1
                    val nextHas = nextCursor < _state.value.queue.size
                    _state.value =
                        _state.value.copy(
                            items = updated,
                            cursor = nextCursor,
                            reviewing = nextHas,
                            lastResult = msg
                        )
                }
                is DataResult.Failure -> _state.value = _state.value.copy(error = r.message)
            }
        }
    }

    fun exitReview() {
        // Items are kept, so mastery values updated during the review stay in the list, and error
        // is left as it is.
        _state.value = _state.value.copy(reviewing = false, queue = emptyList(), cursor = 0, lastResult = null)
    }
}
