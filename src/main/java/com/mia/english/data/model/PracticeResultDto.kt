/*
 * Decodes a practice result; missing fields fall back to "", 0 and false.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PracticeResultDto(
    val nodeId: String = "",
    val mastery: Int = 0,
    val correct: Boolean = false
)
