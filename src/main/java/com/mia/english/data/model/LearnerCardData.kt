/*
 * Carries a readiness flag, an optional card, stage, optional week number, semester fields and an
 * optional mix.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of these
 * keys.
 */
@Serializable
data class LearnerCardData(
    val ready: Boolean = false,
    val card: LearnerCardDto? = null,
    val stage: String = "",
    val weekNo: Int? = null,
    val semesterStart: String = "",
    val semesterKey: String = "",
    val mix: StageMixDto? = null,
)
