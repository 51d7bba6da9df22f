/*
 * Immutable screen state whose visibleUnits property derives the shown units from units and
 * selectedLevel.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.LibraryUnitBriefDto

data class LearnUiState(
    val loading: Boolean = false,
    val units: List<LibraryUnitBriefDto> = emptyList(),
    val levels: List<String> = emptyList(),
    val selectedLevel: String? = null,
    val total: Int = 0,
    val error: String? = null
) {
    /**
     * This is recomputed on each read. With selectedLevel "A1", only units whose level equals "A1"
     * remain, a null selection keeps the list as is, and a level that no unit has yields an empty
     * list.
     */
    val visibleUnits: List<LibraryUnitBriefDto>
        get() = units.let { if (selectedLevel == null) it else it.filter { u -> u.level == selectedLevel } }
}
