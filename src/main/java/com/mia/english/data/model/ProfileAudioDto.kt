/*
 * Serializable record; each field has a default, so decoding input that lacks any key still
 * succeeds.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileAudioDto(
    val rate: Double = 1.0,
    val accent: String = "en-US",
    val accentOptions: List<String> = emptyList(),
    val persisted: Boolean = false
)
