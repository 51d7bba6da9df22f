package com.mia.english.ui.screens

import com.mia.english.data.model.WeeklyReportData

/**
 * 周报页运行期状态：
 *  - [loading]：拉取中
 *  - [data]：拉到的 [WeeklyReportData]；null = 未加载
 *  - [error]：拉取失败时的错误信息
 *  - [loadFailed]：拉取失败标记
 */
data class WeeklyReportUiState(
    val loading: Boolean = false,
    val data: WeeklyReportData? = null,
    val error: String? = null,
    val loadFailed: Boolean = false,
) {
    /** 周报是否启用（后端 enabled 字段）。 */
    val enabled: Boolean get() = data?.enabled == true

    /** "暂无数据"判定（已启用，且无活动日、无任务、无时长）。 */
    val emptyWeek: Boolean get() = enabled &&
        (data?.facts?.activeDays ?: 0) == 0 &&
        (data?.facts?.tasks ?: 0) == 0 &&
        (data?.facts?.minutes ?: 0) == 0

    /** 周期文案：优先展示 labelCn，否则拼 start~end。 */
    val rangeText: String? get() = data?.range?.labelCn?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(data?.range?.start, data?.range?.end).joinToString(" ~ ").takeIf { it.isNotBlank() }
}
