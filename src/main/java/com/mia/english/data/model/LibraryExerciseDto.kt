/*
 * Holds one library exercise record as serializable data, with no behavior of its own.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the decoded input become empty strings, empty
 * lists or zero.
 */
@Serializable
data class LibraryExerciseDto(
    val exerciseId: String = "",
    val seq: Int = 0,
    val exType: String = "",
    val prompt: String = "",
    val options: List<String> = emptyList(),
    val answer: String = "",
    val answerExplain: String = "",
    val tags: List<String> = emptyList(),
    val memoryType: String = "",
)
