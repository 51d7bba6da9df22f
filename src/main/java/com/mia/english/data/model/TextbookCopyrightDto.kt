package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class TextbookCopyrightDto(
    val alignmentOnly: Boolean = false,
    val textbookOriginal: Boolean = false,
    val notice: String = ""
)
