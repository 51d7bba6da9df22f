/*
 * Serializable quiz state; every field has a default, so JSON missing any of them still decodes.
 */
package com.mia.english.data.network

import com.mia.english.data.model.QuizCardDto
import kotlinx.serialization.Serializable

@Serializable
data class QuizProgressSnapshot(
    val cards: List<QuizCardDto> = emptyList(),
    val answers: Map<String, String> = emptyMap(),
    val cursor: Int = 0,
)
