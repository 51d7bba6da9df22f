/*
 * Keeps the parent settings screen state in a StateFlow. Construction starts a repository load;
 * update edits settings locally and clears saved; save sends the current settings and replaces
 * them with the repository's returned data, setting saved. Both network paths set loading and
 * clear error first, then store the data or the failure message.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.ParentSettingsDto
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ParentSettingsViewModel(private val repo: MiaRepository) : ViewModel() {
    private val _state = MutableStateFlow(ParentUiState())
    val state: StateFlow<ParentUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.parentSettings()) {
                is DataResult.Success -> _state.value = _state.value.copy(loading = false, settings = r.data)
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    fun update(transform: (ParentSettingsDto) -> ParentSettingsDto) {
        // Local edit only; nothing is persisted until save() runs.
        _state.value = _state.value.copy(settings = transform(_state.value.settings), saved = false)
    }

    fun save() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // Settings are read once here, so edits made during the save are replaced by the
            // returned data on success.
            when (val r = repo.saveParentSettings(_state.value.settings)) {
                is DataResult.Success -> _state.value = _state.value.copy(loading = false, settings = r.data, saved = true)
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }
}
