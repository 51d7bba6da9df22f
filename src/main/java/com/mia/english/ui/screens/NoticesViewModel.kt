/*
 * Keeps the notices screen state in one StateFlow, replaced by copies. Loading runs on
 * construction; a failure sets only the error and keeps the old list and count. Marking read
 * updates the local list and unread count first, then calls the repository with an id, or with
 * null for all.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 通知中心 ViewModel。
 * - load()：拉取通知列表
 * - markRead(id)：标已读；本地 unread 自减。
 * - markAllRead()：全部已读。
 */
class NoticesViewModel(private val repo: MiaRepository) : ViewModel() {

    private val _state = MutableStateFlow(NoticesUiState())
    val state: StateFlow<NoticesUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Clears any earlier error so a retry does not keep showing it.
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.notices()) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    loading = false,
                    list = r.data.list,
                    unread = r.data.unread,
                    error = null,
                )
                is DataResult.Failure -> _state.value = _state.value.copy(
                    loading = false,
                    error = r.message,
                )
            }
        }
    }

    fun markRead(id: Long) {
        val target = _state.value.list.firstOrNull { it.id == id } ?: return
        // Any nonzero isRead means read, so repeat calls don't decrement unread twice.
        if (target.isRead != 0) return
        viewModelScope.launch {
            // 乐观更新：本地先标已读，unread 减一，然后异步同步
            val newList = _state.value.list.map {
                if (it.id == id) it.copy(isRead = 1) else it
            }
            _state.value = _state.value.copy(
                list = newList,
                unread = (_state.value.unread - 1).coerceAtLeast(0),
            )
            repo.markNoticesRead(id)
        }
    }

    fun markAllRead() {
        // When unread is 0 nothing changes and the repository isn't called, even if items still
        // have isRead 0.
        if (_state.value.unread == 0) return
        viewModelScope.launch {
            val newList = _state.value.list.map { it.copy(isRead = 1) }
            _state.value = _state.value.copy(list = newList, unread = 0)
            repo.markNoticesRead(null)
        }
    }
}
