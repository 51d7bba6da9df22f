/*
 * Immutable snapshot of the review center screen: load status, per-group queues and counts,
 * summary totals, the interval ladder, the active review session and transient speaking or toast
 * messages. Derived properties read the session queue at the cursor and combine the three group
 * counts for display.
 */
package com.mia.english.ui.screens

/** 复习中心 UI 状态。 */
data class ReviewCenterUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val loadFailed: Boolean = false,

    // 总览
    val errorQueue: List<ReviewCard> = emptyList(),
    val errorCount: Int = 0,
    val wordQueue: List<ReviewCard> = emptyList(),
    val wordCount: Int = 0,
    val sentenceQueue: List<ReviewCard> = emptyList(),
    val sentenceCount: Int = 0,
    // 总览中的待复习数与总量
    val wordDueFromSummary: Int = 0,
    val wordTotal: Int = 0,
    val sentenceDueFromSummary: Int = 0,
    val sentenceTotal: Int = 0,

    // 复习间隔天数
    val intervals: List<Int> = emptyList(),

    // 复习会话
    val reviewing: Boolean = false,
    val activeGroup: ReviewGroup? = null,
    val queue: List<ReviewCard> = emptyList(),
    val cursor: Int = 0,
    val correctCount: Int = 0,
    val wrongCount: Int = 0,
    val lastMsg: String? = null,
    val finished: Boolean = false,

    // 朗读中的条目
    val speaking: String? = null,
    val toast: String? = null,
) {
    /**
     * getOrNull gives null whenever the cursor falls outside the queue, e.g. cursor 3 on a 3-card
     * queue.
     */
    val current: ReviewCard? get() = queue.getOrNull(cursor)
    val totalDue: Int get() = errorCount + wordCount + sentenceCount
    /**
     * Shows the cursor one-based, so cursor 0 of 5 cards gives "1/5"; an empty queue gives an
     * empty string.
     */
    val progressText: String get() = if (queue.isEmpty()) "" else "${cursor + 1}/${queue.size}"
    /** 三类均为空且无加载错 —— 显示空态 */
    val allEmpty: Boolean
        get() = !loading && error == null &&
            errorCount == 0 && wordCount == 0 && sentenceCount == 0

    /** 间隔天数文案 */
    val ladderText: String
        get() = if (intervals.isEmpty()) "" else intervals.joinToString(" · ") { "${it}天" }
}
