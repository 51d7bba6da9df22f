/*
 * Serializable task record; every field has a default, so any missing field decodes to an empty
 * string or zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskDto(
    val key: String = "",
    val title: String = "",
    val target: Int = 0,
    val done: Int = 0,
    val unit: String = ""
)
