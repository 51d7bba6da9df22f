package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 日期范围。 */
@Serializable
data class WeeklyRangeDto(
    val start: String = "",
    val end: String = "",
    @SerialName("label_cn")
    val labelCn: String = "",
)
