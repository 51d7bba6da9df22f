/*
 * Drives the textbook sync screen. It fetches editions, selects the first edition and that
 * edition's first grade, then requests the unit alignment for the selected edition, grade and
 * term, and finally overlays the progress anchor. All screen state lives in one immutable UiState
 * inside a StateFlow, and each update writes a copy, so every step keeps the fields it does not
 * touch. Changing a selection clears units and alignmentReady before reloading, and only one
 * alignment request runs at a time. setAnchor saves a manual anchor and then refetches it.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.mia.english.data.model.AlignUnitDto
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 教材同步页:加载版次 → 年级/册次 → 单元对齐,末尾 best-effort 叠加进度锚点。
 * 加载失败落错误态(loadFailed + error)。
 */
class TextbookSyncViewModel(private val repo: MiaRepository) : ViewModel() {

    /**
     * This is the only writable copy of screen state, and every update reads the current value
     * before writing a modified copy.
     */
    private val _state = MutableStateFlow(TextbookSyncUiState())
    val state: StateFlow<TextbookSyncUiState> = _state.asStateFlow()

    /**
     * Kept so loadAlignment can cancel the previous request. Jobs started by loadEditions and
     * setAnchor are not tracked.
     */
    private var alignmentJob: Job? = null

    /**
     * Editions load at construction, so the screen starts in a loading state without any caller
     * triggering it.
     */
    init { loadEditions() }

    fun loadEditions() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, loadFailed = false, error = null)
            when (val r = repo.textbookEditions()) {
                is DataResult.Success -> {
                    // If the editions list is empty, the selection stays null and no alignment is
                    // requested, so units keep whatever they held before.
                    val ed = r.data.editions.firstOrNull()
                    _state.value = _state.value.copy(
                        loading = false,
                        editions = r.data.editions,
                        topics = r.data.topics,
                        copyright = r.data.copyright,
                        selectedEdition = ed?.key,
                        selectedGrade = ed?.grades?.firstOrNull(),
                    )
                    if (ed != null) loadAlignment()
                }
                is DataResult.Failure -> _state.value = _state.value.copy(
                    loading = false, loadFailed = true, error = r.message,
                )
            }
        }
    }

    fun selectEdition(key: String) {
        // An unknown key is ignored and state is left untouched. A known key resets the grade to
        // that edition's first grade.
        val ed = _state.value.editions.firstOrNull { it.key == key } ?: return
        _state.value = _state.value.copy(
            selectedEdition = key, selectedGrade = ed.grades.firstOrNull(),
            units = emptyList(), alignmentReady = false, alignmentReason = null,
        )
        loadAlignment()
    }

    fun selectGrade(g: String) {
        // Reselecting the current grade does nothing, which avoids a reload that would blank the
        // unit list.
        if (g == _state.value.selectedGrade) return
        _state.value = _state.value.copy(selectedGrade = g, units = emptyList(), alignmentReady = false)
        loadAlignment()
    }

    fun selectTerm(t: String) {
        if (t == _state.value.selectedTerm) return
        _state.value = _state.value.copy(selectedTerm = t, units = emptyList(), alignmentReady = false)
        loadAlignment()
    }

    fun loadAlignment() {
        // The selection is read before launching, so the request uses the values at call time even
        // if state changes before the coroutine runs.
        val st = _state.value
        // A newer selection cancels the request in flight, so an older one can't land last.
        alignmentJob?.cancel()
        alignmentJob = viewModelScope.launch {
            // The loading flag is shared with loadEditions, so either load shows the same spinner.
            _state.value = _state.value.copy(loading = true, loadFailed = false, error = null)
            when (val r = repo.textbookAlignment(st.selectedEdition, st.selectedGrade, st.selectedTerm)) {
                is DataResult.Success -> {
                    // Units with a blank doudouUnitId are hidden and added to the server's hidden
                    // count. For example, 5 units with 2 blank and hidden.count 3 show 3 units and
                    // report hiddenEmptySlots 5.
                    val showable = r.data.units.filter { it.doudouUnitId.isNotBlank() }
                    _state.value = _state.value.copy(
                        loading = false,
                        units = showable,
                        hiddenEmptySlots = r.data.units.count { it.doudouUnitId.isBlank() } + r.data.hidden.count,
                        hiddenExplain = r.data.hidden.explain,
                        splitGroups = r.data.splitUnitGroups,
                        alignmentReady = r.data.ready,
                        alignmentReason = r.data.reason,
                        alignmentNotice = r.data.notice,
                        loadFailed = false,
                    )
                }
                is DataResult.Failure -> _state.value = _state.value.copy(
                    loading = false, loadFailed = true, error = r.message,
                )
            }
            // 进度层叠加(best-effort,失败不动页面)。
            when (val a = repo.progressAnchor()) {
                is DataResult.Success -> _state.value = _state.value.copy(anchor = a.data)
                is DataResult.Failure -> Unit
            }
        }
    }

    /** 手动设进度锚点;成功后重拉进度,失败只记错误文案。 */
    fun setAnchor(unit: AlignUnitDto) {
        // A unit numbered zero or below cannot be anchored and is ignored without any state
        // change.
        if (unit.unitNo <= 0) return
        viewModelScope.launch {
            // savingUnitNo marks the unit being submitted and is cleared on both success and
            // failure.
            _state.value = _state.value.copy(savingUnitNo = unit.unitNo, anchorSaved = false, error = null)
            // A blank doudouUnitId is sent as null, and "manual" marks the source of this anchor.
            val r = repo.putProgressAnchor(unit.unitNo, unit.doudouUnitId.ifBlank { null }, null, "manual")
            when (r) {
                is DataResult.Success -> {
                    _state.value = _state.value.copy(savingUnitNo = null, anchorSaved = true)
                }
                is DataResult.Failure -> {
                    _state.value = _state.value.copy(savingUnitNo = null, error = r.message)
                    // Returning here skips the anchor refetch, so the anchor already on screen
                    // stays as it was.
                    return@launch
                }
            }
            // If this refetch fails, anchorSaved stays true while the previously loaded anchor
            // remains shown.
            when (val pa = repo.progressAnchor()) {
                is DataResult.Success -> _state.value = _state.value.copy(anchor = pa.data)
                is DataResult.Failure -> Unit
            }
        }
    }
}
