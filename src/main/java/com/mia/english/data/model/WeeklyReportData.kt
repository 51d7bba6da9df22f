package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 每周报告数据。
 */
@Serializable
data class WeeklyReportData(
    val enabled: Boolean = false,
    val available: Boolean = false,
    @SerialName("note_cn") val noteCn: String? = null,
    @SerialName("rules_version") val rulesVersion: String = "",
    val range: WeeklyRangeDto = WeeklyRangeDto(),
    val child: WeeklyChildDto = WeeklyChildDto(),
    val facts: WeeklyFactsDto = WeeklyFactsDto(),
    @SerialName("focus_areas_cn") val focusAreasCn: List<String> = emptyList(),
    val scripts: WeeklyScriptsDto = WeeklyScriptsDto(),
    @SerialName("principles_cn") val principlesCn: List<String> = emptyList(),
)
