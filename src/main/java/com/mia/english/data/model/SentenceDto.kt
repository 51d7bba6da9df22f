/*
 * Serializable sentence with en and zh text, optional phonetic and a nodeIds list, each defaulted
 * when absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SentenceDto(
    val id: String = "",
    val en: String = "",
    val zh: String = "",
    val phonetic: String? = null,
    val nodeIds: List<String> = emptyList()
)
