/*
 * Serializable quiz submission with answers, stuck card ids and total milliseconds, each
 * defaulting to empty or zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QuizSubmitRequest(
    val answers: List<QuizAnswerDto> = emptyList(),
    /** 判定为 stuck 的卡 id */
    val stuckCardIds: List<String> = emptyList(),
    /** 答题总耗时（毫秒） */
    val costMs: Long = 0,
)
