/*
 * Holds one serializable turn: speaker, text, a meaning string and a word count.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON lacking any key still decode; two fields read snake_case keys.
 */
@Serializable
data class LibraryTurnDto(
    val speaker: String = "",
    val text: String = "",
    @SerialName("meaning_cn") val meaningCn: String = "",
    @SerialName("word_count") val wordCount: Int = 0,
)
