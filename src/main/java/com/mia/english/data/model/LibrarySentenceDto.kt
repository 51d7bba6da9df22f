/*
 * Holds one serializable library sentence: its text, position, word count, level and related
 * strings, plus lists of tags and node ids.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when JSON omits any of them.
 */
@Serializable
data class LibrarySentenceDto(
    val sentenceId: String = "",
    val seq: Int = 0,
    val text: String = "",
    val wordCount: Int = 0,
    val level: String = "",
    val phonetic: String = "",
    val meaningCn: String = "",
    val tags: List<String> = emptyList(),
    val nodeIds: List<String> = emptyList()
)
