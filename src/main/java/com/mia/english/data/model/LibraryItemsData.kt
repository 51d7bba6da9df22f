/*
 * Holds one serializable page of library items with its paging counts and query filter.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty, zero or null.
 */
@Serializable
data class LibraryItemsData(
    val items: List<LibraryItemDto> = emptyList(),
    val total: Int = 0,
    val returned: Int = 0,
    val offset: Int = 0,
    val limit: Int = 0,
    val type: String = "",
    val keyword: String? = null
)
