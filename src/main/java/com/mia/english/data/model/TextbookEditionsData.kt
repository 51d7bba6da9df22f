package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Textbook editions together with their topic and term lists, sync state and copyright info.
 */
@Serializable
data class TextbookEditionsData(
    val editions: List<TextbookEditionDto> = emptyList(),
    val topics: List<String> = emptyList(),
    val topicSource: String = "",
    val terms: List<String> = emptyList(),
    val termSource: String = "",
    val syncEnabled: Boolean = false,
    val status: String = "",
    val copyright: TextbookCopyrightDto = TextbookCopyrightDto()
)
