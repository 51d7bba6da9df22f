package com.mia.english.ui.screens

import com.mia.english.data.model.PlanTodayData
import com.mia.english.data.model.StatsDto

/**
 * Home screen state. loggedIn and name come from the cached name, and isMock from a 401/404 stats
 * reply.
 */
data class HomeUiState(
    val loading: Boolean = false,
    val stats: StatsDto? = null,
    val plan: PlanTodayData? = null,
    val error: String? = null,
    /** 是否已登录：未登录时不拉取计划、卡点与下一课 */
    val loggedIn: Boolean = false,
    val name: String = "同学",
    /** 统计接口返回 401/404 时置为 true */
    val isMock: Boolean = false,
    /** 弱项标签（卡点）——来自 kgraph weak 的知识点名 */
    val weakNames: List<String> = emptyList(),
    /** 下一课序号 —— 来自 nextPreview */
    val nextUnit: Int? = null,
)
