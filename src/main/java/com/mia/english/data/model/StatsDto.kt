/*
 * Carries a serializable statistics snapshot whose fields all default to zero or empty.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx decoding accept input that omits any of these fields.
 */
@Serializable
data class StatsDto(
    val todayMinutes: Int = 0,
    val todayEvents: Int = 0,
    val weekMinutesByType: Map<String, Int> = emptyMap(),
    val errorCount: Int = 0,
    val dueReviews: Int = 0,
    val graduated: Int = 0,
    val tasks: List<TaskDto> = emptyList(),
    val weakNodes: List<NodeMasteryDto> = emptyList()
)
