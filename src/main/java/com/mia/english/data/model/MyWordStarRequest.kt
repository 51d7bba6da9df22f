package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * star is 1 to star the word and 0 to unstar it.
 */
@Serializable
data class MyWordStarRequest(
    val word: String,
    val star: Int,
)
