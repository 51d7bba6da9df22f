/*
 * Serializable holder of three integer counters, each decoding as zero when absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStatsDto(
    val weekCount: Int = 0,
    val weekMinutes: Int = 0,
    val errorCount: Int = 0,
)
