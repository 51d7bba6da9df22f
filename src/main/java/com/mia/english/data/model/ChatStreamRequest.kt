/*
 * Serializable body of a streamed chat request: a question plus prior messages, images, and
 * session and report IDs.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two fields are sent under snake_case JSON keys.
 */
@Serializable
data class ChatStreamRequest(
    val question: String,
    val page: String = "doudou-app",
    val role: String = "guest",
    val messages: List<ChatMessage> = emptyList(),
    @SerialName("session_id") val sessionId: String = "",
    val images: List<String> = emptyList(),
    @SerialName("report_id") val reportId: String = "",  // 关联报告 ID
)
