/*
 * Carries one unit's metadata, node ids, sentences and words as one serializable value.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any field, and absent lists
 * decode as empty.
 */
@Serializable
data class UnitDto(
    val unitId: String = "",
    val version: String = "",
    val grade: String = "",
    val term: String = "",
    val no: Int = 0,
    val title: String = "",
    val topic: String = "",
    val nodeIds: List<String> = emptyList(),
    val sentences: List<SentenceDto> = emptyList(),
    val words: List<WordDto> = emptyList(),
)
