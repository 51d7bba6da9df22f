/*
 * Immutable snapshot of the notices screen: loading flag, items, unread count, error.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.NoticeItemDto

data class NoticesUiState(
    val loading: Boolean = false,
    val list: List<NoticeItemDto> = emptyList(),
    val unread: Int = 0,
    val error: String? = null,
)
