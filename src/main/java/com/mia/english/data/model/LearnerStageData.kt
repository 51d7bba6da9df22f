package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 学习者阶段数据。
 *
 * @property stage 当前阶段。
 * @property weekNo 周次。
 * @property source 来源。
 * @property semesterStart 学期开始日期。
 * @property mix 阶段配比。
 */
@Serializable
data class LearnerStageData(
    val stage: String = "",
    val weekNo: Int? = null,
    val source: String = "",
    val semesterStart: String = "",
    val mix: StageMixDto? = null,
)
