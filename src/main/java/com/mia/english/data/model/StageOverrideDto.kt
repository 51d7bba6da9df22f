/*
 * Serializable stage override where only stage is non-null; the other fields default to null when
 * absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StageOverrideDto(
    val stage: String = "",
    val weekNo: Int? = null,
    val setBy: String? = null,
    val reason: String? = null,
    val at: String? = null,
)
