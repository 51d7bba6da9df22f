/*
 * Serializable plan record with date, target minutes, done/total item counts, status and items;
 * defaults let absent keys decode.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanTodayData(
    val planId: String = "",
    val planDate: String = "",
    val targetMinutes: Int = 0,
    val itemsTotal: Int = 0,
    val itemsDone: Int = 0,
    val status: String = "",
    val generated: Boolean = false,
    val items: List<PlanItemDto> = emptyList(),
)
