/*
 * Serializable text-to-speech result; any field missing from the input decodes as an empty string.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TtsResultDto(
    val audioUrl: String = "",
    val provider: String = "",
    val voice: String = ""
)
