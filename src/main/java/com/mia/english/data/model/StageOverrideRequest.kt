/*
 * Carries a required stage value with optional by and reason fields.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Absent by or reason fields decode to null defaults.
 */
@Serializable
data class StageOverrideRequest(
    val stage: String,
    val by: String? = null,
    val reason: String? = null,
)
