/*
 * Holds one immutable snapshot of the sentence-practice screen: the unit list, the open unit, a
 * sentence cursor, and the recording, playback and feedback flags.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.LibrarySentenceDto
import com.mia.english.data.model.LibraryUnitBriefDto
import com.mia.english.data.model.LibraryUnitDetailDto

data class ShadowUiState(
    val loading: Boolean = false,
    val units: List<LibraryUnitBriefDto> = emptyList(),
    val unit: LibraryUnitDetailDto? = null,
    val index: Int = 0,
    val recording: Boolean = false,
    val busy: Boolean = false,   // 上传识别+评分中
    val playing: Boolean = false, // 正在朗读示仿底板
    val asrText: String? = null,
    val feedback: String = "",
    val streaming: Boolean = false,
    val error: String? = null,
    // 当前朗读音来源，默认为空串
    val ttsSource: String = "",
) {
    /**
     * Null when no unit is loaded or index lies outside its sentences; getOrNull avoids throwing.
     */
    val sentence: LibrarySentenceDto?
        get() = unit?.sentences?.getOrNull(index)
    /**
     * One-based position over the total, e.g. index 2 of 5 sentences gives 3/5.
     */
    val progress: String
        get() = if (unit != null && unit.sentences.isNotEmpty()) "${index + 1}/${unit.sentences.size}" else "0/0"
}
