/*
 * Maps parent plan kind keys to Chinese display labels through a fixed lookup table.
 */
package com.mia.english.ui.screens

/** 家长端计划 kind 的中文名；未知的 kind 原样返回。 */
internal object PlanKindCn {
    private val labels = mapOf(
        "new_content" to "学习新内容",
        "preview" to "预习下一单元",
        "review" to "复习",
        "weak_practice" to "薄弱点补练",
    )
    fun of(key: String): String = labels[key] ?: key
}
