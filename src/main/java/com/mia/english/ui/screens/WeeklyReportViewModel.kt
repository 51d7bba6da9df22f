/*
 * Keeps the weekly report screen's state in a StateFlow of WeeklyReportUiState, fetching once on
 * construction and again on each load call. Each load picks a child name, marks the state as
 * loading, awaits repo.weeklyReport, then stores either the data or the failure message.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import com.mia.english.di.Locator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 周报页的 ViewModel。
 *
 * 拉取策略：init 自动拉第一次；之后可调 [load] 重新拉取。childName/parentName 可由调用方传入。
 */
class WeeklyReportViewModel(
    private val repo: MiaRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(WeeklyReportUiState())
    val state: StateFlow<WeeklyReportUiState> = _state.asStateFlow()

    /**
     * The first fetch passes no names, so the child name is read from companionStore.
     */
    init { load() }

    fun load(childName: String? = null, parentName: String? = null) {
        viewModelScope.launch {
            // 未传入 childName 时从 companionStore 读取；读取失败按 null 处理。
            val effectiveChild = childName ?: runCatching {
                Locator.container().companionStore.childName()
            }.getOrNull()
            // Clearing error and loadFailed hides an earlier failure while the retry runs. Earlier
            // data stays in place, and a failure does not remove it.
            _state.value = _state.value.copy(loading = true, error = null, loadFailed = false)
            when (val r = repo.weeklyReport(childName = effectiveChild, parentName = parentName)) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    loading = false, data = r.data, loadFailed = false,
                )
                is DataResult.Failure -> _state.value = _state.value.copy(
                    loading = false, loadFailed = true, error = r.message,
                )
            }
        }
    }
}
