/*
 * Serializable record of one quiz card's answer result, with flags and tag labels.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still works when input omits any field.
 */
@Serializable
data class QuizResultDto(
    val cardId: String = "",
    val correct: Boolean = false,
    val answer: String = "",
    val explain: String = "",
    val tags: List<String> = emptyList(),
    val stuck: Boolean = false,
)
