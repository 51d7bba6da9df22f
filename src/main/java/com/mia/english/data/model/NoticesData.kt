package com.mia.english.data.model

/**
 * The notices list as the repository hands it on: the server's unread count and the items.
 */
data class NoticesData(
    val unread: Int = 0,
    val list: List<NoticeItemDto> = emptyList(),
)
