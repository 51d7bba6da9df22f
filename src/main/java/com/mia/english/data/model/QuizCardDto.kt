/*
 * Carries one quiz card's prompt, options, tags and difficulty as a serializable value.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Empty defaults let kotlinx decoding accept input with any field missing.
 */
@Serializable
data class QuizCardDto(
    val cardId: String = "",
    val prompt: String = "",
    val options: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val difficulty: String = ""
)
