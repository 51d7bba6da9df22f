/*
 * Serializable quiz submission outcome; every field has a default, so missing JSON keys decode to
 * empty values.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QuizSubmitData(
    val results: List<QuizResultDto> = emptyList(),
    val summary: QuizSummaryDto = QuizSummaryDto(),
    val miaReply: String = "",
    val guest: Boolean = false,
    val costMs: Long = 0,
)
