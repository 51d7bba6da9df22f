/*
 * Turns topic keys into Chinese display titles after trimming them. For example, " colors " gives
 * 颜色, an unknown "space" stays "space", and null or blank gives 未标注.
 */
package com.mia.english.ui.screens

/**
 * 扁平 topic key → 中文主题;未知 key 回落原值,空值显示「未标注」。
 */
object TopicCn {
    /**
     * Lookup is exact and case-sensitive, so "Colors" falls back to itself.
     */
    private val TOPIC_TITLES = mapOf(
        "greetings" to "问候", "colors" to "颜色", "numbers" to "数字", "family" to "家庭",
        "school" to "学校", "animals" to "动物", "food" to "食物", "body" to "身体",
        "clothes" to "衣服", "weather" to "天气", "time" to "时间", "hobbies" to "爱好",
        "travel" to "旅行", "health" to "健康", "environment" to "环境", "technology" to "科技",
    )

    fun of(key: String?): String {
        val k = key?.trim().orEmpty()
        if (k.isBlank()) return "未标注"
        return TOPIC_TITLES[k] ?: k
    }
}
