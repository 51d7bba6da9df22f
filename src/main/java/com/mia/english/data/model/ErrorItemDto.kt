/*
 * Holds one recorded error item with its text, optional image, linked unit and nodes, cause and
 * review-progress counters, as a serializable data class.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys; a new item starts at mastery 40,
 * stage 0 and type "other".
 */
@Serializable
data class ErrorItemDto(
    val errorId: Long = 0,
    val type: String = "other",
    val text: String = "",
    val imageUrl: String? = null,
    val unitId: String? = null,
    val nodeIds: List<String> = emptyList(),
    val errorCause: ErrorCauseDto? = null,
    val mastery: Int = 40,
    val stage: Int = 0,
    val reviewCount: Int = 0,
    val correctCount: Int = 0,
    val nextReviewAt: Long = 0,
    val graduated: Boolean = false,
    val createdAt: Long = 0,
)
