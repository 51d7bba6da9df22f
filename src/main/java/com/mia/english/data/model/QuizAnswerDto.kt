/*
 * Serializable answer to one quiz card; neither field has a default, so decoding fails if either
 * key is absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuizAnswerDto(
    @SerialName("cardId")
    val cardId: String,
    val answer: String,
)
