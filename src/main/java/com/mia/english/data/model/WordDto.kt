package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 词汇 DTO — 对应 words 数组的元素。
 */
@Serializable
data class WordDto(
    val id: String = "",
    val word: String = "",
    val phonetic: String? = null,
    val zh: String = "",
    val nodeIds: List<String> = emptyList(),
)
