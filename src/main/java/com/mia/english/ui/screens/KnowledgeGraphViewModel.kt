/*
 * Holds the knowledge-graph screen state in one StateFlow, and every method updates it by copying
 * the current KgUiState. Loading starts at construction. The selection is kept as a node object
 * from the current graph, and a successful practice report sets a toast and triggers a reload.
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

class KnowledgeGraphViewModel(private val repo: MiaRepository) : ViewModel() {
    private val _state = MutableStateFlow(KgUiState())
    val state: StateFlow<KgUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Clears any earlier error before the request, so a retry shows only loading until the
            // result arrives.
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.kgraph()) {
                // The open node is picked again by its id from the new graph.
                is DataResult.Success ->
                    _state.value =
                        _state.value.copy(
                            loading = false,
                            graph = r.data,
                            selected = r.data.nodes.firstOrNull { it.id == _state.value.selected?.id },
                        )
                is DataResult.Failure ->
                    _state.value =
                        _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    fun select(id: String?) {
        // A null id, an id absent from the graph, or no graph yet all yield null, which clears the
        // selection.
        val node = _state.value.graph?.nodes?.firstOrNull { it.id == id }
        _state.value = _state.value.copy(selected = node)
    }

    /** Reports a practice answer for the selected node, then reloads the graph on success. */
    fun practice(correct: Boolean) {
        // Without a selected node there is nothing to report, so no request is sent.
        val node = _state.value.selected ?: return
        viewModelScope.launch {
            // On failure the graph and selection stay as they are, only error is set, and no
            // reload happens.
            when (val r = repo.practice(node.id, correct)) {
                is DataResult.Success -> {
                    _state.value =
                        _state.value.copy(
                            toast = "掌握度更新为 ${r.data.mastery}%",
                        )
                    // The reload selects the node again, so its card shows the new mastery.
                    load()
                }
                is DataResult.Failure ->
                    _state.value = _state.value.copy(error = r.message)
            }
        }
    }

    fun clearToast() {
        // Setting the toast back to null leaves the state with no pending toast text.
        _state.value = _state.value.copy(toast = null)
    }
}
