/*
 * Holds immutable state for a textbook-sync screen: selected edition, grade and term, aligned
 * units, split groups, alignment status, errors and a saved progress anchor; derived getters look
 * up the selected edition by key and flag not-yet-ready data.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.AlignUnitDto
import com.mia.english.data.model.ProgressAnchorData
import com.mia.english.data.model.TextbookCopyrightDto
import com.mia.english.data.model.TextbookEditionDto
import com.mia.english.data.model.TextbookSplitGroupDto

/**
 * Every field has a default, so a no-argument call is a valid initial state, with selectedTerm
 * already set rather than null.
 */
data class TextbookSyncUiState(
    val loading: Boolean = false,
    val editions: List<TextbookEditionDto> = emptyList(),
    val topics: List<String> = emptyList(),
    val copyright: TextbookCopyrightDto = TextbookCopyrightDto(),
    val selectedEdition: String? = null,
    val selectedGrade: String? = null,
    val selectedTerm: String? = "上册",   // 默认上册
    val units: List<AlignUnitDto> = emptyList(),
    val hiddenEmptySlots: Int = 0,
    val hiddenExplain: String = "",
    val splitGroups: List<TextbookSplitGroupDto> = emptyList(),
    val alignmentReady: Boolean = false,
    val alignmentReason: String? = null,
    val alignmentNotice: String? = null,
    val loadFailed: Boolean = false,
    val error: String? = null,
    val anchor: ProgressAnchorData? = null,
    val savingUnitNo: Int? = null,
    val anchorSaved: Boolean = false,
) {
    /**
     * Gives null when selectedEdition is null or no key matches; with duplicate keys the first
     * edition in list order wins.
     */
    val currentEdition: TextbookEditionDto?
        get() = editions.firstOrNull { it.key == selectedEdition }

    /** 既未加载失败、也未对齐就绪时，视为数据尚未就绪 */
    val dataNotReady: Boolean get() = !loadFailed && !alignmentReady
}
