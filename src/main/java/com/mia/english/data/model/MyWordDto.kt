/*
 * Serializable record of a saved word, holding its text, phonetic, meaning, unit, source, integer
 * star and mastered values, and timestamp strings.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to that default; the
 * word_id and meaning_cn keys bind to wordId and meaningCn.
 */
@Serializable
data class MyWordDto(
    val id: Long = 0,
    val word: String = "",
    @SerialName("word_id") val wordId: String? = null,
    val phonetic: String = "",
    @SerialName("meaning_cn") val meaningCn: String = "",
    val unitId: String? = null,
    val source: String = "manual",
    val star: Int = 0,
    val lastSeenAt: String? = null,
    val mastered: Int = 0,
    val createdAt: String? = null
)
