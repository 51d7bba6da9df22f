/*
 * Holds home-screen data in one StateFlow and reloads it on construction and on each refresh call.
 * Each refresh reads the cached name to decide login state, then loads stats. Only for logged-in
 * users does it go on to load today's plan, weak knowledge points and the next unit, one after
 * another. Every step copies the latest state, so results from earlier steps survive later ones.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.StatsDto
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.AuthRepository
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repo: MiaRepository,
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val name = auth.cachedName()
            val loggedIn = !name.isNullOrBlank()
            // Before the first request, loading is switched on and any old error is cleared. A
            // missing name falls back to the default.
            _state.value = _state.value.copy(
                loading = true, error = null, loggedIn = loggedIn, name = name ?: "同学",
            )
            // On failure, old stats are kept, or an empty StatsDto is used if there are none.
            // Codes 401 and 404 set isMock and show no error, while another code such as 500 shows
            // r.message.
            when (val r = repo.stats()) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    loading = false, stats = r.data, error = null, isMock = false,
                )
                is DataResult.Failure -> _state.value = _state.value.copy(
                    loading = false,
                    stats = _state.value.stats ?: StatsDto(),
                    isMock = r.code == 401 || r.code == 404,
                    error = if (r.code == 401 || r.code == 404) null else r.message,
                )
            }
            // Returning here leaves plan, weakNames and nextUnit holding their previous values.
            if (!loggedIn) return@launch                 // 未登录：不拉取计划
            when (val p = repo.planToday()) {
                is DataResult.Success -> _state.value = _state.value.copy(plan = p.data)
                is DataResult.Failure -> Unit            // 计划失败不报红
            }
            // 卡点 + 下一课 —— 静默失败
            when (val g = repo.kgraph()) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    weakNames = g.data.weak.mapNotNull { n -> n.name?.takeIf { it.isNotBlank() } },
                )
                is DataResult.Failure -> Unit
            }
            when (val np = repo.nextPreview()) {
                is DataResult.Success -> _state.value = _state.value.copy(nextUnit = np.data.nextUnit)
                is DataResult.Failure -> Unit
            }
        }
    }
}
