/*
 * Serializable pronunciation result for one word; every field has a default, so missing JSON keys
 * decode as empty or zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PronounceWordDto(
    val word: String = "",
    val score: Int = 0,
    val phonemes: List<PhonemeDto> = emptyList(),
    val hint: String = "",
)
