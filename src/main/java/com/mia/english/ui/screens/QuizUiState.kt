/*
 * Quiz screen state holds the loaded cards, string-keyed answers, the current index, the submit
 * result, and progress and error flags.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.QuizCardDto
import com.mia.english.data.model.QuizSubmitData

data class QuizUiState(
    val cards: List<QuizCardDto> = emptyList(),
    val answers: Map<String, String> = emptyMap(),
    val cursor: Int = 0,
    val result: QuizSubmitData? = null,
    val submitting: Boolean = false,
    val error: String? = null,
)
