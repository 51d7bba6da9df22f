/*
 * Serializable body reporting whether one item, named by type and id, was answered correctly.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SrsSubmitRequest(
    val itemType: String,
    val itemId: String,
    val correct: Boolean
)
