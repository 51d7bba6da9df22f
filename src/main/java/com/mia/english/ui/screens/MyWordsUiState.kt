/*
 * Immutable state of the word-list screen; derived properties compute empty states, subtitle and
 * source counts from it.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.MyWordDto

/**
 * 我的词库屏幕 UI 状态。
 */
data class MyWordsUiState(
    val loading: Boolean = false,
    val items: List<MyWordDto> = emptyList(),
    val total: Int = 0,
    val error: String? = null,
    val source: String = "",
    val keyword: String = "",
    val filtered: Boolean = false,
    val sources: Map<String, Int> = emptyMap(),
    val speakingWord: String? = null,
    val toast: String? = null,
) {
    /**
     * True only after an unfiltered load with no error and zero words.
     */
    val isEmptyReal: Boolean
        get() = !loading && error == null && total == 0 && !filtered

    val isEmptyFiltered: Boolean
        get() = !loading && error == null && total == 0 && filtered

    val hasContent: Boolean
        get() = items.isNotEmpty()

    /**
     * Order matters: an error wins over loading, and loading text shows only while no items are
     * held.
     */
    val subtitle: String
        get() = when {
            error != null -> "读取失败"
            loading && items.isEmpty() -> "读取中…"
            filtered && total == 0 -> "当前筛选没有词"
            filtered -> "命中 $total 个词"
            total == 0 -> "还没有词"
            else -> "共 $total 个词"
        }

    val sourceLine: String
        get() {
            if (sources.isEmpty()) return ""
            // Missing keys count as zero, so {"learn": 3} yields learn 3, error 0, manual 0.
            val learn = sources["learn"] ?: 0
            val errorCount = sources["error"] ?: 0
            val manual = sources["manual"] ?: 0
            return "学过 $learn · 错题 $errorCount · 手动 $manual"
        }
}
