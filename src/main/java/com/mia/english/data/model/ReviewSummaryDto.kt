/*
 * Review counts decoded through kotlinx.serialization; every field has a default, so absent keys
 * read as 0 or an empty list.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewSummaryDto(
    val dueToday: Int = 0,
    val dueOverdue: Int = 0,
    val masteredThisWeek: Int = 0,
    val streakDays: Int = 0,
    val nextIntervalDays: Int = 0,
    val intervals: List<Int> = emptyList(),
)
