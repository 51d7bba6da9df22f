/*
 * Loads up to 200 library units when created and exposes them, with their distinct levels and an
 * optional level filter, as one observable state. load() sets loading and clears the error. It
 * then either replaces units and levels or stores a failure message.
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

class LearnViewModel(private val repo: MiaRepository) : ViewModel() {
    private val _state = MutableStateFlow(LearnUiState())
    val state: StateFlow<LearnUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            val r = repo.libraryUnits(null, 200)
            when (r) {
                is DataResult.Success -> {
                    val units = r.data.units
                    // Blank levels are dropped, and levels stay in the order they first appear
                    // among the units.
                    val levels = units.map { it.level }.filter { it.isNotBlank() }.distinct()
                    // A chosen level survives a reload only if it still exists. For example, "B1"
                    // selected but only "A1" and "A2" returned resets the selection to null.
                    val keep = _state.value.selectedLevel?.takeIf { it in levels }
                    _state.value = _state.value.copy(
                        loading = false, units = units, levels = levels,
                        selectedLevel = keep, total = r.data.total, error = null,
                    )
                }
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = "内容加载失败：${r.message}")
            }
        }
    }

    fun selectLevel(level: String?) {
        _state.value = _state.value.copy(selectedLevel = level)
    }
}
