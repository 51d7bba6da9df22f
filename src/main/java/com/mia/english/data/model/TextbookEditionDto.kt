/*
 * Holds one textbook edition record for kotlinx.serialization, where every property has a default
 * so input that lacks any field still decodes.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * With no arguments it yields empty strings, an empty grade list, a start grade of zero and both
 * flags false.
 */
@Serializable
data class TextbookEditionDto(
    val key: String = "",
    val name: String = "",
    val publisher: String = "",
    val stage: String = "",
    val grades: List<String> = emptyList(),
    val startGrade: Int = 0,
    val alignmentOnly: Boolean = false,
    val licensed: Boolean = false,
    val contentSource: String = "",
    val note: String = "",
    val status: String = ""
)
