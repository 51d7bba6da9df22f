package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * One page of my words. filtered tells whether a source, keyword or star filter was applied, and
 * sources counts the words per source (learn, error, manual) without filters.
 */
@Serializable
data class MyWordsData(
    val list: List<MyWordDto> = emptyList(),
    val total: Int = 0,
    val filtered: Boolean = false,
    val sources: Map<String, Int> = emptyMap(),
)
