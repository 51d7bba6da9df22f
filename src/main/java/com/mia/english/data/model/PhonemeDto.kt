/*
 * Pairs a phoneme with a score and hint; defaults let absent JSON keys decode.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhonemeDto(
    val phoneme: String = "",
    val score: Int = 0,
    val hint: String = ""
)
