/*
 * One chat turn, pairing a role string with its text content.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String,
)
