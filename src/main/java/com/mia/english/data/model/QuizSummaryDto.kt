/*
 * Quiz score counts; missing fields decode as zero correct and zero total.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QuizSummaryDto(
    val correct: Int = 0,
    val total: Int = 0,
)
