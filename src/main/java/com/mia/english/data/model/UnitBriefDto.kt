/*
 * Serializable summary of one unit, keyed by unitId, carrying its sentence and word counts.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings or zero, so partial payloads still parse.
 */
@Serializable
data class UnitBriefDto(
    val unitId: String = "",
    val version: String = "",
    val grade: String = "",
    val term: String = "",
    val no: Int = 0,
    val title: String = "",
    val topic: String = "",
    val sentenceCount: Int = 0,
    val wordCount: Int = 0
)
