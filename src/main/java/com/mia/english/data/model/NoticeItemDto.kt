package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * One notice. isRead is 0 while unread and 1 once read.
 */
@Serializable
data class NoticeItemDto(
    val id: Long = 0,
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val isRead: Int = 0,
    val createdAt: String? = null,
)
