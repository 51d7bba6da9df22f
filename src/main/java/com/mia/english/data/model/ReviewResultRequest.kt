/*
 * Serializable pairing of an error id with whether it was answered correctly; neither field has a
 * default.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResultRequest(val errorId: Long, val correct: Boolean)
