package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only word is required; meaning_cn is the snake_case key, as in MyWordDto.
 */
@Serializable
data class MyWordAddRequest(
    val word: String,
    val phonetic: String? = null,
    @SerialName("meaning_cn") val meaningCn: String? = null,
)
