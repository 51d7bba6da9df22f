/*
 * Holds a pronunciation scoring result: summary scores, per-word entries, tips and an optional
 * notice.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent.
 */
@Serializable
data class PronounceResultDto(
    val provider: String = "mock",
    val simulated: Boolean = true,
    val overall: Int = 0,
    val accuracy: Int = 0,
    val fluency: Int = 0,
    val integrity: Int = 0,
    val words: List<PronounceWordDto> = emptyList(),
    val tips: List<String> = emptyList(),
    val notice: String? = null,
)
