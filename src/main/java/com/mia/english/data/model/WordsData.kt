package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 词汇数据的顶层结构
 */
@Serializable
data class WordsData(
    val words: List<WordDto> = emptyList(),
)
