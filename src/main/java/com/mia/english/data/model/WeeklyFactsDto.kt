package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 本周事实数据。 */
@Serializable
data class WeeklyFactsDto(
    @SerialName("active_days")
    val activeDays: Int = 0,
    val minutes: Int = 0,
    val tasks: Int = 0,
    @SerialName("growth_gained")
    val growthGained: Int = 0,
    @SerialName("growth_unit_cn")
    val growthUnitCn: String = "",
    @SerialName("passed_groups")
    val passedGroups: Int = 0,
)
