/*
 * Serializable page of error items; fields missing from decoded input default to an empty list,
 * total 0, page 1 and page size 20.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorListData(
    val list: List<ErrorItemDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20
)
