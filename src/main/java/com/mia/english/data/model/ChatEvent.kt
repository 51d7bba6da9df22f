package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 聊天事件。
 *
 * 这里的字段都允许 null 缺失，cards 缺失时为空列表。
 */
@Serializable
data class ChatEvent(
    val type: String? = null,
    val text: String? = null,
    val step: Int? = null,
    val name: String? = null,
    val note: String? = null,
    val code: Int? = null,
    val message: String? = null,
    val duration: Long? = null,
    val cards: List<QuizCardDto> = emptyList(),
    val total: Int? = null,
    val sourceIntent: String? = null,
)
