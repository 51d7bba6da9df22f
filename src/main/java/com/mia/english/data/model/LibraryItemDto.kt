/*
 * Holds one library entry as a kotlinx-serializable record; every field defaults to empty, so
 * input that omits any key still decodes.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Nested turns use LibraryTurnDto, which must also be serializable.
 */
@Serializable
data class LibraryItemDto(
    val itemType: String = "",
    val ref: String = "",
    val unitId: String = "",

    val text: String = "",
    val phonetic: String = "",
    val meaningCn: String = "",
    val nodeIds: List<String> = emptyList(),
    val tags: List<String> = emptyList(),

    val exType: String = "",

    val turns: List<LibraryTurnDto> = emptyList()
)
