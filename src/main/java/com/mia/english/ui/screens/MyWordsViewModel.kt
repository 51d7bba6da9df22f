/*
 * Keeps the "my words" screen state in one StateFlow and refreshes it from the repository. Source
 * and keyword changes reset or debounce before calling load, which always fetches page 1 with the
 * fixed page size. Starring, removing and rebuilding call the repository and then reload when it
 * succeeds. Starring updates the list first and restores the earlier items if saving fails, and
 * each toast stays in state until clearToast.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.audio.SystemTts
import com.mia.english.data.model.MyWordDto
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MyWordsViewModel(
    private val repo: MiaRepository,
    private val tts: SystemTts,
) : ViewModel() {

    /**
     * Every method replaces the whole value with a copy, so collectors always see a complete
     * state.
     */
    private val _state = MutableStateFlow(MyWordsUiState())
    val state: StateFlow<MyWordsUiState> = _state.asStateFlow()

    private val pageSize = 20
    /**
     * Holds only the pending debounced search, so the next keystroke can cancel it.
     */
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    /**
     * The first fetch uses the default state's source and keyword.
     */
    init { load() }

    fun setSource(source: String) {
        if (source == _state.value.source) return
        // Items, total and keyword are cleared so rows and the search text from the previous
        // source are not shown while the new source loads.
        _state.value = _state.value.copy(source = source, items = emptyList(), total = 0, keyword = "")
        load()
    }

    fun setKeyword(k: String) {
        // The keyword is stored at once so the field shows it, but fetching waits; typing three
        // letters within 300 ms each leads to a single load.
        _state.value = _state.value.copy(keyword = k)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300) // 简单防抖
            load()
        }
    }

    fun load() {
        // A newer load cancels the one in flight, so an older source or keyword can't land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // A blank source is passed as null rather than as an empty string.
            when (val r = repo.myWords(
                source = _state.value.source.ifBlank { null },
                keyword = _state.value.keyword,
                page = 1,
                pageSize = pageSize,
            )) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    loading = false,
                    items = r.data.list,
                    total = r.data.total,
                    error = null,
                    filtered = r.data.filtered,
                    sources = r.data.sources,
                )
                is DataResult.Failure -> _state.value = _state.value.copy(
                    loading = false, error = r.message, items = emptyList(), total = 0, filtered = false,
                )
            }
        }
    }

    fun toggleStar(w: MyWordDto) {
        // Only a star value of 1 counts as starred, so any other value turns the star on.
        val next = w.star != 1
        // 乐观更新
        val before = _state.value.items
        _state.value = _state.value.copy(
            items = before.map { if (it.word == w.word) it.copy(star = if (next) 1 else 0) else it },
        )
        viewModelScope.launch {
            when (val r = repo.starMyWord(w.word, next)) {
                is DataResult.Success -> {
                    // Only an explicit true counts as saved; false or null rolls back like a
                    // failure.
                    if (r.data.updated != true) {
                        _state.value = _state.value.copy(items = before, toast = "收藏没保存成功")
                        return@launch
                    }
                    _state.value = _state.value.copy(toast = if (next) "已收藏" else "已取消收藏")
                    // Reloading replaces the optimistic rows with the server's list, for example
                    // when a starred filter applies.
                    load()
                }
                is DataResult.Failure -> {
                    // 回滚视图 + 提示
                    _state.value = _state.value.copy(items = before, toast = "收藏失败：${r.message}")
                }
            }
        }
    }

    fun remove(w: MyWordDto) {
        viewModelScope.launch {
            when (val r = repo.deleteMyWord(w.word)) {
                is DataResult.Success -> {
                    // Both outcomes reload, because false only means the word was already absent.
                    if (r.data.removed == true) {
                        _state.value = _state.value.copy(toast = "已从我的词里移除")
                        load()
                    } else {
                        _state.value = _state.value.copy(toast = "这个词本来就不在我的词里")
                        load()
                    }
                }
                is DataResult.Failure -> _state.value = _state.value.copy(toast = "移除失败：${r.message}")
            }
        }
    }

    fun rebuild() {
        viewModelScope.launch {
            // On success loading stays true, and the following load clears it.
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.rebuildMyWords()) {
                is DataResult.Success -> {
                    _state.value = _state.value.copy(toast = "已重建账本")
                    load()
                }
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, toast = "重建失败：${r.message}")
            }
        }
    }

    fun speak(word: String) {
        val w = word.trim()
        if (w.isEmpty()) return
        viewModelScope.launch {
            // speakingWord is set for the length of the speak call and cleared whether it succeeds
            // or throws.
            _state.value = _state.value.copy(speakingWord = w)
            runCatching { tts.init(); tts.speak(w) }
                .onFailure { e -> _state.value = _state.value.copy(toast = "朗读失败：${e.message ?: "TTS 不可用"}") }
            _state.value = _state.value.copy(speakingWord = null)
        }
    }

    /**
     * Clears the message so the same toast is not shown again.
     */
    fun clearToast() { _state.value = _state.value.copy(toast = null) }
}
