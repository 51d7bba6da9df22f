/*
 * Serializable request for text, where voice, speed and mp3 format take defaults when omitted.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TtsRequest(
    val text: String,
    val voice: String = "Cherry",
    val speed: Float = 1.0f,
    val format: String = "mp3",
)
