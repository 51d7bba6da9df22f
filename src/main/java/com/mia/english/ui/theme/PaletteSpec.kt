package com.mia.english.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 单一调色板规范。
 *
 * primary* / bg / card 决定背景 + 主操作色；success/warn/danger 决定状态色；
 * *Soft 是状态色的浅背景版。
 */
data class PaletteSpec(
    val id: String,
    val label: String,
    val primary: Color,
    val primaryPressed: Color,
    val primaryDisabled: Color,
    val primarySoft: Color,
    val onPrimary: Color,
    val bg: Color,
    val bgSubtle: Color,
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val divider: Color,
    val border: Color,
    val success: Color,
    val warn: Color,
    val danger: Color,
    val successSoft: Color,
    val warnSoft: Color,
    val dangerSoft: Color,
    val badge: Color,
    /** 状态色「文字深版」（高对比用作文字色）；默认 = 主 success/warn/danger */
    val successText: Color = success,
    val warnText: Color = warn,
    val dangerText: Color = danger,
    /** 主色「文字深版」；默认 = primary */
    val primaryText: Color = primary,
    /** 输入框边框；默认 = border */
    val inputBorder: Color = border,
    /** 状态色「deep」版；默认 = 主 success/warn/danger */
    val successDeep: Color = success,
    val warnDeep: Color = warn,
    val dangerDeep: Color = danger,
    /** 主色「最深」版；默认 = primaryPressed */
    val deep: Color = primaryPressed,
)
