package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: difficulty 1, mastery and errorCount 0, x and y 0.5.
 */
@Serializable
data class GraphNodeDto(
    val id: String = "",
    val name: String = "",
    val layer: String = "",
    val difficulty: Int = 1,
    val desc: String = "",        // 说明
    val mastery: Int = 0,         // 掌握度
    val errorCount: Int = 0,      // 错误次数
    val x: Float = 0.5f,          // 布局 x 坐标
    val y: Float = 0.5f           // 布局 y 坐标
)
