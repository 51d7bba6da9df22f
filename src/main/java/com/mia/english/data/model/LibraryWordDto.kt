package com.mia.english.data.model

import kotlinx.serialization.Serializable

/** 单词词库 */
@Serializable
data class LibraryWordDto(
    val wordId: String = "",
    val seq: Int = 0,
    val word: String = "",
    val phonetic: String = "",
    val pos: String = "",
    val meaningCn: String = "",
    val exampleSentence: String = "",
    val tags: List<String> = emptyList(),
    val nodeIds: List<String> = emptyList()
)
