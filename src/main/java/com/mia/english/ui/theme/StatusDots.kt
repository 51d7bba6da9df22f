/*
 * Holds fixed ARGB colours for three states, each a bright dot colour paired with a darker shade,
 * plus a compile-time switch set to true.
 */
package com.mia.english.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 状态指示灯颜色：每种状态一个主色和一个深色。
 */
object StatusDots {
    // 状态灯总开关
    const val ENABLED = true

    val pending    = Color(0xFFFFC800)   // 待处理
    val error      = Color(0xFFFF4D6A)   // 出错
    val mastered   = Color(0xFF34C759)   // 已掌握

    val pendingDeep  = Color(0xFF8A6100)  // 待处理（深色）
    val errorDeep    = Color(0xFFC41E3A)  // 出错（深色）
    val masteredDeep = Color(0xFF1B7A38)  // 已掌握（深色）
}
