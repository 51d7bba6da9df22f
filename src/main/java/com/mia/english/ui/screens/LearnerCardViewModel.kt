package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LearnerCardViewModel(private val repo: MiaRepository) : ViewModel() {
    private val _state = MutableStateFlow(LearnerCardUiState())
    val state: StateFlow<LearnerCardUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null, loadFailed = false)
            when (val ed = repo.textbookEditions()) {
                is DataResult.Success -> {
                    // With an empty edition list, edition and grade stay null, and save() then
                    // returns without any message.
                    val firstEd = ed.data.editions.firstOrNull()
                    _state.value = _state.value.copy(
                        editions = ed.data.editions,
                        selectedEdition = firstEd?.key,
                        selectedGrade = firstEd?.grades?.firstOrNull(),
                        loadFailed = false
                    )
                }
                is DataResult.Failure -> {
                    _state.value = _state.value.copy(loading = false, error = ed.message, loadFailed = true)
                    // On an editions failure the learner card is never requested, so loading
                    // must be cleared here or the screen stays in its loading state.
                    return@launch
                }
            }
            when (val c = repo.learnerCard()) {
                is DataResult.Success -> {
                    _state.value = _state.value.copy(loading = false, card = c.data)
                    // Anchor and preview load in a separate coroutine only once the card is ready.
                    // A failure in either is ignored and keeps whatever value the state already
                    // held.
                    if (c.data.ready) loadAnchorAndPreview()
                }
                is DataResult.Failure -> {
                    _state.value = _state.value.copy(loading = false, error = c.message, loadFailed = true)
                }
            }
        }
    }

    private fun loadAnchorAndPreview() {
        viewModelScope.launch {
            when (val a = repo.progressAnchor()) {
                is DataResult.Success -> _state.value = _state.value.copy(anchor = a.data)
                is DataResult.Failure -> {}
            }
            when (val p = repo.nextPreview()) {
                is DataResult.Success -> _state.value = _state.value.copy(preview = p.data)
                is DataResult.Failure -> {}
            }
        }
    }

    fun selectEdition(key: String) {
        // An unknown key is ignored. A known key resets the grade to that edition's first grade.
        val ed = _state.value.editions.firstOrNull { it.key == key } ?: return
        _state.value = _state.value.copy(selectedEdition = key, selectedGrade = ed.grades.firstOrNull())
    }
    fun selectGrade(g: String) {
        if (g == _state.value.selectedGrade) return
        _state.value = _state.value.copy(selectedGrade = g)
    }
    fun selectTerm(t: String) {
        if (t == _state.value.selectedTerm) return
        _state.value = _state.value.copy(selectedTerm = t)
    }

    fun save() {
        val s = _state.value
        // A null selection returns silently. The term starts as 上册 and selectTerm only sets
        // another term, so only edition or grade can be null here.
        val ed = s.selectedEdition ?: return
        val g = s.selectedGrade ?: return
        val t = s.selectedTerm ?: return
        if (ed.isBlank() || g.isBlank() || t.isBlank()) {
            _state.value = _state.value.copy(error = "请先选完版本 / 年级 / 册")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(saving = true, error = null)
            when (val r = repo.putLearnerCard(ed, g, t)) {
                is DataResult.Failure -> { _state.value = _state.value.copy(saving = false, error = r.message); return@launch }
                is DataResult.Success -> {}
            }
            // 重要：保存 learner-card 后，同步初始化 progress-anchor（first_run 开局起点）
            // A failed anchor (a book without unit 1) does not stop the saved card from opening:
            // the reload shows it, and its 当前进度 line tells that no anchor is set.
            when (val a = repo.putProgressAnchor(1, null, null, "first_run")) {
                is DataResult.Failure -> _state.value = _state.value.copy(error = a.message)
                is DataResult.Success -> {}
            }
            _state.value = _state.value.copy(saving = false, saved = true)
            // Reloading also requests anchor and preview again if the card is now ready.
            load() // 重新加载，进入已就绪状态
        }
    }
}
