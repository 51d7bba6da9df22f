/*
 * Serializable result of reviewing one error; every field has a default, so absent keys decode as
 * zero or false.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResultDto(
    val errorId: Long = 0,
    val correct: Boolean = false,
    val mastery: Int = 0,
    val stage: Int = 0,
    val nextReviewAt: Long = 0,
    val intervalDays: Int = 0,
    val graduated: Boolean = false,
)
