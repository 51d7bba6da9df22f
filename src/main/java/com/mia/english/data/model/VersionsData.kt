package com.mia.english.data.model

import kotlinx.serialization.Serializable

/** 版本、年级与学期列表，缺省时均为空列表。 */
@Serializable
data class VersionsData(
    val versions: List<BookVersionDto> = emptyList(),
    val grades: List<String> = emptyList(),
    val terms: List<KeyNameDto> = emptyList()
)
