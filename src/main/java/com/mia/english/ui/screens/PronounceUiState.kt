package com.mia.english.ui.screens

import com.mia.english.data.model.PronounceResultDto

/** 发音跟读 UI 状态。 */
data class PronounceUiState(
    val text: String = "He goes to school by bus.",
    val recording: Boolean = false,
    val busy: Boolean = false,
    val result: PronounceResultDto? = null,
    val error: String? = null,
    val playing: Boolean = false,
)
