/*
 * Backs a library screen: one state flow holds the tab, keyword, paged items, loading flags,
 * toast, and the user's word and sentence sets, and every change replaces it with a copy. Item
 * fetching goes through load, which cancels any earlier load so only the newest request writes
 * results. Keyword edits reach load after a 300 ms debounce, and tab switches cancel that pending
 * debounce first. Adding a word or sentence calls the repository, shows the outcome as a toast,
 * and adds the key to the local set so the UI can mark it without refetching.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.LibraryItemDto
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(private val repo: MiaRepository) : ViewModel() {

    private val _state = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = _state.asStateFlow()
    /**
     * Holds only the pending debounce; once its delay ends it hands off to load, which tracks its
     * own job in loadJob.
     */
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    companion object { const val PAGE = 50 }

    init {
        // Pull the user's existing words and sentence book.
        load("word")
        refreshMyWords()
        refreshMySentences()
    }

    fun refreshMyWords() {
        viewModelScope.launch {
            // Only page 1 with 100 entries is requested. Exceptions and non-success results both
            // leave myWords unchanged.
            runCatching { repo.myWords(page = 1, pageSize = 100) }.onSuccess { r ->
                if (r is DataResult.Success) {
                    // Lowercased so membership checks match the lowercase keys that addToMyWords
                    // adds.
                    _state.value = _state.value.copy(myWords = r.data.list.map { it.word.lowercase() }.toSet())
                }
            }.onFailure { /* silent */ }
        }
    }

    fun refreshMySentences() {
        viewModelScope.launch {
            runCatching { repo.srsEnrolled(type = "sentence") }.onSuccess { r ->
                if (r is DataResult.Success)
                    // Replaces the whole set with the server's ids, dropping any ids that were
                    // added locally but are absent from the reply.
                    _state.value = _state.value.copy(mySentences = r.data.ids.toSet())
            }.onFailure { /* silent */ }
        }
    }

    /** Enroll a sentence/template item into the sentence-type book. */
    fun addToSentenceBook(item: LibraryItemDto) {
        // The trimmed ref is the enrollment id; a blank ref only shows a toast and sends no
        // request.
        val id = item.ref.trim()
        if (id.isEmpty()) { _state.value = _state.value.copy(toast = "这一条缺少句子编号，无法加入句型本"); return }
        viewModelScope.launch {
            when (val r = repo.srsEnroll("sentence", id, item.unitId.ifBlank { null })) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    toast = "已加入句型本", mySentences = _state.value.mySentences + id
                )
                is DataResult.Failure -> _state.value = _state.value.copy(toast = "加入句型本失败：${r.message}")
            }
        }
    }

    /** Add a single library item to the user's personal vocab and review queue. */
    fun addToMyWords(item: LibraryItemDto) {
        // Blank text returns quietly, with no toast and no request.
        val word = item.text.trim()
        if (word.isEmpty()) return
        viewModelScope.launch {
            when (val r = repo.addMyWord(word, item.phonetic.ifBlank { null }, item.meaningCn.ifBlank { null })) {
                is DataResult.Success -> {
                    // An already_exists reply still counts as success, so the toast wording
                    // changes but the word is still added to myWords.
                    val already = r.data.reason == "already_exists"
                    // Say whether the word actually went into the review queue.
                    val st = r.data
                    // For example, enrolled false with srsReason null picks the third branch and
                    // shows the fallback reason; enrolled null falls through to the last branch.
                    val srsMsg = when {
                        st.enrolled == true -> "，会出现在复习中心"
                        st.enrolled == false && st.srsReason == "no_word_id" -> "，但词库查不到这个词，暂时进不了复习队列"
                        st.enrolled == false -> "，但进复习队列失败（${st.srsReason ?: "未知原因"}）"
                        else -> "（服务端未返回是否进复习队列）"
                    }
                    val msg = if (already) "「$word」已经在我的词里$srsMsg" else "已加入「$word」$srsMsg"
                    _state.value = _state.value.copy(toast = msg, myWords = _state.value.myWords + word.lowercase())
                }
                is DataResult.Failure -> _state.value = _state.value.copy(toast = "加入失败：${r.message}")
            }
        }
    }

    fun clearToast() { _state.value = _state.value.copy(toast = null) }

    fun switchTab(tab: String) {
        // Re-selecting the current tab keeps its items and skips the reload.
        if (tab == _state.value.tab) return
        searchJob?.cancel()
        // Items are cleared before loading, so rows from the old tab never show under the new one.
        _state.value = _state.value.copy(tab = tab, items = emptyList(), total = 0, busy = false)
        load(tab)
    }

    fun setKeyword(k: String) {
        // Immediate UI feedback, debounce the network call.
        _state.value = _state.value.copy(keyword = k)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Typing "cat" quickly cancels the jobs for "c" and "ca", so only one request, for
            // "cat", is made.
            delay(300)
            load(_state.value.tab, keyword = k)
        }
    }

    /**
     * Default arguments are read from state at call time, so load() reuses the current tab and
     * keyword.
     */
    fun load(tab: String = _state.value.tab, more: Boolean = false, keyword: String? = _state.value.keyword) {
        // A newer load cancels the one in flight, so an older tab or keyword can't land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // With 50 items shown, a more-load asks for offset 50. A fresh load starts at 0 and
            // empties the list.
            val offset = if (more) _state.value.items.size else 0
            _state.value = if (more) _state.value.copy(loadingMore = true, error = null, busy = true)
            else _state.value.copy(loading = true, error = null, items = emptyList(), total = 0, busy = true)
            when (val r = repo.libraryItems(tab, null, PAGE, offset, keyword)) {
                is DataResult.Success -> {
                    val data = r.data
                    val merged = if (more) {
                        // Skip refs already shown, including duplicates inside the new page.
                        val seen = _state.value.items.map { it.ref }.toHashSet()
                        // seen.add returns false for a repeat, so with a, b shown and a page of a,
                        // c, c, only one c is appended.
                        _state.value.items + data.items.filter { seen.add(it.ref) }
                    } else data.items
                    // Clear both loading flags in one update.
                    _state.value = _state.value.copy(
                        loading = false, loadingMore = false, items = merged, total = data.total,
                        error = null, serverKeyword = data.keyword, busy = false
                    )
                }
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, loadingMore = false, error = r.message, busy = false)
            }
        }
    }
}
