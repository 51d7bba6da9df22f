/*
 * Serializable book version entry; missing JSON keys decode to empty strings, unlicensed, and a
 * null note.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookVersionDto(
    val key: String = "",
    val name: String = "",
    val licensed: Boolean = false,
    val note: String? = null,
)
