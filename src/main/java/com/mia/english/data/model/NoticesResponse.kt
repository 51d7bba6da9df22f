/*
 * Holds a serializable notices reply, and since every field has a default, absent keys still
 * decode.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticesResponse(
    val code: Int = 0,
    val message: String? = null,
    val unread: Int = 0,
    val list: List<NoticeItemDto> = emptyList()
)
