/*
 * Translates stage keys into Chinese display labels through a fixed table.
 */
package com.mia.english.ui.screens

/** 阶段枚举的中文展示，未知枚举原样返回。 */
internal object StageCn {
    /**
     * Lookup is exact and case-sensitive, so "Final" will not match "final".
     */
    private val labels = mapOf(
        "pre_term" to "开学前",
        "opening" to "开学期",
        "regular" to "常规期",
        "midterm" to "期中",
        "final" to "期末",
        "holiday" to "假期",
    )

    fun of(key: String): String = labels[key] ?: key
}
