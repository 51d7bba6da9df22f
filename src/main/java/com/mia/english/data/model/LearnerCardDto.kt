/*
 * Carries a learner's card as a serializable record; every property has a default, so missing keys
 * decode to empty strings or nulls.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LearnerCardDto(
    val userId: String = "",
    val editionKey: String = "",
    val grade: String = "",
    val term: String = "",
    val stage: String = "",
    val stageSource: String = "",
    val stageOverride: StageOverrideDto? = null,
    val weekNo: Int? = null,
    val firstSetupAt: String? = null,
)
