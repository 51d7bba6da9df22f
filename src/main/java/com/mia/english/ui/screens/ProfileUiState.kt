/*
 * Holds the profile screen's state as one immutable snapshot and turns it into display text.
 * Derived values are getters, so each read recomputes them from the current fields and stores
 * nothing.
 */
package com.mia.english.ui.screens

import com.mia.english.data.local.AppCache

data class ProfileUiState(
    val name: String = "",
    val phone: String = "",
    val loggedIn: Boolean = false,
    val memberName: String = "",
    val tokenQuota: Long = 0,
    val studentNo: String? = null,
    val grade: String? = null,
    val subjectVersion: String? = null,
    val classAvailable: Boolean = false,
    val className: String? = null,
    val classTeacher: String? = null,
    val classCode: String? = null,
    val classMissingReason: String? = null,
    val unread: Int = 0,
    val unreadByType: Map<String, Int> = emptyMap(),
    val favoritesCount: Int = 0,
    val pushEnabled: Boolean = true,
    val audioRate: Double = 1.0,
    val audioAccent: String = "en-US",
    val cacheBytes: Long = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val notice: String? = null
) {
    /**
     * loggedIn is checked first, so a signed-out user gets the signed-out label even when name is
     * filled.
     */
    val displayName: String get() = when {
        !loggedIn -> "未登录"
        name.isBlank() -> "Mia同学"
        else -> name
    }

    /**
     * Any of the three fields that is null or blank shows the placeholder from orPending.
     */
    val metaLine: String get() = if (!loggedIn) {
        "登录后同步学习记录"
    } else {
        "${studentNo.orPending()}｜${grade.orPending()}｜${subjectVersion.orPending()}"
    }

    val audioSummary: String get() {
        // Only "en-GB" maps to the British label. Every other accent, including unknown ones,
        // shows as American.
        val accent = if (audioAccent == "en-GB") "英式" else "美式"
        // The rate keeps one decimal, so 1.0 becomes "1.0x".
        return "$accent · ${"%.1f".format(audioRate)}x"
    }

    val cacheText: String get() = AppCache.human(cacheBytes)

    private fun String?.orPending(): String = this?.takeIf { it.isNotBlank() } ?: "待完善"
}
