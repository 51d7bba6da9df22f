/*
 * Serializable record of a named item's mastery and error count; absent fields decode to the
 * defaults.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WeakNodeDto(
    val id: String = "",
    val name: String = "",
    val mastery: Int = 0,
    val errorCount: Int = 0
)
