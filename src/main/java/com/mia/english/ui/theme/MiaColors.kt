package com.mia.english.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Mia 颜色令牌，集中化的调色板。
 * 主色与反馈色取自当前生效的 [Palette]。
 */
object MiaColors {
    val creamTop = Color(0xFFFFFFFF)
    val creamBottom = Color(0xFFF5F7FA)
    val ink = Color(0xFF111318)
    val ink2 = Color(0xFF2B2F36)
    val ink3 = Color(0xFF454A52)
    val ink4 = Color(0xFF8A9099)
    /**
     * Palette-derived tokens are read once when this object initializes, so they follow Palette.active
     * and never change afterwards.
     */
    val gold = Palette.active.primary
    val goldDeep = Palette.active.primaryText
    val goldLight = Palette.active.primarySoft
    val card = Color(0xFFFFFFFF)
    val line = Color(0xFFE8ECF2)

    // 反馈色（标准化）
    val success = Palette.active.success
    val error = Palette.active.danger
    val warning = Palette.active.warn

    val successText = Palette.active.successText
    val errorText = Palette.active.dangerText
    val warningText = Palette.active.warnText

    // Deep-end colors for gradients
    val successDeep = Palette.active.successDeep
    val errorDeep = Palette.active.dangerDeep
    val warningDeep = Palette.active.warnDeep

    // 默认中性深色及其上的前景色
    val deep = Palette.active.deep
    /**
     * Fixed white, independent of the active palette.
     */
    val onDeep = Color(0xFFFFFFFF)

    val onPrimary = Palette.active.onPrimary
}
