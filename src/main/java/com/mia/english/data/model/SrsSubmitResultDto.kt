/*
 * Serializable review outcome; every field has a default, so absent keys still decode, and award
 * is kept as raw JSON of any shape.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SrsSubmitResultDto(
    val stage: Int = 0,
    val mastery: Int = 0,
    val nextReviewAt: String? = null,
    val intervalDays: Int = 0,
    val graduated: Boolean = false,
    val award: JsonElement? = null
)
