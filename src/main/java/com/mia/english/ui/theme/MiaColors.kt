package com.mia.english.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Mia 颜色令牌，集中化的调色板。
 * 主色与反馈色取自当前生效的 [Palette]。
 */
object MiaColors {
    val CreamTop = Color(0xFFFFFFFF)
    val CreamBottom = Color(0xFFF5F7FA)
    val Ink = Color(0xFF111318)
    val Ink2 = Color(0xFF2B2F36)
    val Ink3 = Color(0xFF454A52)
    val Ink4 = Color(0xFF8A9099)
    /**
     * Palette-derived tokens are read once when this object initializes, so they follow Palette.c
     * and never change afterwards.
     */
    val Gold = Palette.c.primary
    val GoldDeep = Palette.c.primaryText
    val GoldLight = Palette.c.primarySoft
    val Card = Color(0xFFFFFFFF)
    val Line = Color(0xFFE8ECF2)

    // 反馈色（标准化）
    val Success = Palette.c.success
    val Error = Palette.c.danger
    val Warning = Palette.c.warn

    val SuccessText = Palette.c.successText
    val ErrorText = Palette.c.dangerText
    val WarningText = Palette.c.warnText

    // Deep-end colors for gradients
    val SuccessDeep = Palette.c.successDeep
    val ErrorDeep = Palette.c.dangerDeep
    val WarningDeep = Palette.c.warnDeep

    // 默认中性深色及其上的前景色
    val Deep = Palette.c.deep
    /**
     * Fixed white, independent of the active palette.
     */
    val OnDeep = Color(0xFFFFFFFF)

    val OnPrimary = Palette.c.onPrimary

    // The screens read these tokens by their lower-case names (JvmName keeps the getters apart).
    @get:JvmName("creamTop") val creamTop get() = CreamTop
    @get:JvmName("creamBottom") val creamBottom get() = CreamBottom
    @get:JvmName("ink") val ink get() = Ink
    @get:JvmName("ink2") val ink2 get() = Ink2
    @get:JvmName("ink3") val ink3 get() = Ink3
    @get:JvmName("ink4") val ink4 get() = Ink4
    @get:JvmName("gold") val gold get() = Gold
    @get:JvmName("goldDeep") val goldDeep get() = GoldDeep
    @get:JvmName("goldLight") val goldLight get() = GoldLight
    @get:JvmName("card") val card get() = Card
    @get:JvmName("line") val line get() = Line
    @get:JvmName("success") val success get() = Success
    @get:JvmName("error") val error get() = Error
    @get:JvmName("warning") val warning get() = Warning
    @get:JvmName("successText") val successText get() = SuccessText
    @get:JvmName("errorText") val errorText get() = ErrorText
    @get:JvmName("warningText") val warningText get() = WarningText
    @get:JvmName("successDeep") val successDeep get() = SuccessDeep
    @get:JvmName("errorDeep") val errorDeep get() = ErrorDeep
    @get:JvmName("warningDeep") val warningDeep get() = WarningDeep
}
