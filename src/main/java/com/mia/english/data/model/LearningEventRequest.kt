/*
 * Serializable payload for one learning event; minutes defaults to zero, refId and score are
 * optional.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LearningEventRequest(
    val type: String,
    val refId: String? = null,
    val minutes: Int = 0,
    val score: Double? = null
)
