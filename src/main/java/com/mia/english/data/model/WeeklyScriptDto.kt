/*
 * Holds one script entry decoded with kotlinx.serialization, where SerialName maps snake_case JSON
 * keys to camelCase properties.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes, giving an empty string or
 * false.
 */
@Serializable
data class WeeklyScriptDto(
    val category: String = "",
    @SerialName("category_cn") val categoryCn: String = "",
    val variant: String = "",
    @SerialName("text_cn") val textCn: String = "",
    val guarded: Boolean = false,
    @SerialName("rules_version") val rulesVersion: String = ""
)
