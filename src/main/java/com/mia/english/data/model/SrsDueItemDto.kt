package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * SRS due item. Every field has a default, so any key may be absent.
 */
@Serializable
data class SrsDueItemDto(
    val itemType: String = "",
    val itemId: String = "",
    val unitId: String? = null,
    val stage: Int = 0,
    val dueAt: String? = null,
    val reviewCount: Int = 0,
    val wrongCount: Int = 0,
    val mastery: Int = 0,
    val anchorType: String? = null,
    val word: String? = null,
    val phonetic: String? = null,
    val meaningCn: String? = null,
    val text: String? = null
)
