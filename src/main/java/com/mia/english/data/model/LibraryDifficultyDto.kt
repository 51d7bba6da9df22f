/*
 * Serializable counts for each difficulty level, including unknown; any key absent from the input
 * decodes as zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDifficultyDto(
    val easy: Int = 0,
    val medium: Int = 0,
    val hard: Int = 0,
    val unknown: Int = 0,
)
