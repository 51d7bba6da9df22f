/*
 * Holds the immutable state of the word and sentence list screen, with getters that derive paging
 * and display text from it. canLoadMore is true while fewer items are loaded than total. emptyHint
 * and subtitle switch to search wording only when serverKeyword is non-blank; otherwise they use
 * text based on the tab or on the count.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.LibraryItemDto

/**
 * 生词 / 收藏 页 UI 状态。
 */
data class LibraryUiState(
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val tab: String = "word",       // 默认 word（生词）
    val items: List<LibraryItemDto> = emptyList(),
    val total: Int = 0,             // 总条数（「共 N 条」）
    val error: String? = null,
    val keyword: String = "",       // 搜索关键词
    val serverKeyword: String? = null, // 最近一次服务端搜索的关键词
    val busy: Boolean = false,
    val myWords: Set<String> = emptySet(),
    val mySentences: Set<String> = emptySet(),
    // 提示文案
    val toast: String? = null,
) {
    /** 当前展示的条目（即 items） */
    val shown: List<LibraryItemDto> get() = items

    /** 是否还能加载更多：已加载条数 < total */
    val canLoadMore: Boolean get() = items.size < total

    /** 空态文案（搜索无结果时带上关键词） */
    val emptyHint: String
        get() = if (!serverKeyword.isNullOrBlank()) "没有找到「$serverKeyword」" else if (tab == "word") "还没有单词" else "还没有句子"

    /** 副标题文案（有搜索关键词时显示命中情况；否则 = 共 N 条） */
    val subtitle: String
        get() = if (!serverKeyword.isNullOrBlank()) {
            // A search with total 0 gets its own no-result line, while total 3 shows the hit count
            // 3. The typed keyword is never used here; only serverKeyword is.
            if (total == 0) "搜「$serverKeyword」没有结果" else "搜「$serverKeyword」命中 $total 条"
        } else "共 $total 条"
}
