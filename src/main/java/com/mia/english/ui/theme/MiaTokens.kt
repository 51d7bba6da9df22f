/*
 * Holds the app's design constants as immutable vals, grouped into nested objects by kind: colors,
 * spacing, radii, shadows, motion, font sizes and button metrics. Nothing is computed at runtime.
 * A few tokens alias earlier ones, and Kotlin initializes them in declaration order, so an aliased
 * token must stay declared above its alias.
 */
package com.mia.english.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * MiaEnglish 设计 token 单一事实源。
 * 所有尺寸、颜色、间距、阴影、动画时长集中于此，避免散落常量漂移。
 *
 * 映射表：
 * - Color → MiaTokens 顶层属性 / MiaTokens.Dark
 * - Spacing → MiaTokens.Space
 * - Radius → MiaTokens.Radius
 * - Elevation → MiaTokens.Elevation
 * - Motion → MiaTokens.Motion
 * - Type → MiaTokens.Type
 * - Button → MiaTokens.Button
 */
object MiaTokens {

    // ═══════════════════════════════════════════════════════
    // Color — native 端语义色
    // ═══════════════════════════════════════════════════════

    // Brand
    val Brand = Color(0xFF367BFF)
    val BrandPressed = Color(0xFF2A63D6)
    val BrandDisabled = Color(0xFFA9C4FF)
    val BrandSoft = Color(0xFFEAF1FF)

    // Semantic
    val Success = Color(0xFF34C787)
    val Warn = Color(0xFFFFB344)
    val Danger = Color(0xFFFF6B6B)
    val Info = Color(0xFF8B5CF6)
    /**
     * The leading 0x1A byte is the alpha in ARGB: 26/255, about 10%, over the same RGB as the
     * matching solid color above.
     */
    val SuccessSoft = Color(0x1A34C787)
    val WarnSoft = Color(0x1AFFB344)
    val DangerSoft = Color(0x1AFF6B6B)
    val InfoSoft = Color(0x1A8B5CF6)

    // Backgrounds / surface
    val Bg = Color(0xFFFFFFFF)
    val BgSubtle = Color(0xFFF5F7FA)
    val Card = Color(0xFFFFFFFF)

    // Text
    val TextTitle = Color(0xFF111318)
    val TextBody = Color(0xFF2B2F36)
    val TextHint = Color(0xFF8A9099)

    // Border / divider
    val Divider = Color(0xFFE8ECF2)
    val InputBg = Color(0xFFFFFFFF)
    val InputBorder = Color(0xFFD0D5DD)
    /**
     * Alias of Brand, like KeyPressedBg below, so recoloring Brand also recolors the focused input
     * border.
     */
    val InputBorderFocused = Brand

    // Keyboard
    val KeyBg = BgSubtle
    /**
     * Most key colors reuse general tokens, so they follow any edit to BgSubtle, TextTitle, Brand
     * or TextHint.
     */
    val KeyText = TextTitle
    val KeyPressedBg = Brand
    val KeyPressedText = Color.White
    val KeyDisabledBg = Color(0xFFF2F4F7)
    val KeyDisabledText = TextHint

    // Dark mode
    object Dark {
        /**
         * Dark overrides cover only background, card, text, divider and brand, and TextHint keeps
         * the light value.
         */
        val Bg = Color(0xFF101828)
        val Card = Color(0xFF1A2436)
        val TextTitle = Color(0xFFF2F4F7)
        val TextBody = Color(0xFFC3CBD9)
        val TextHint = Color(0xFF8A9099)
        val Divider = Color(0xFF2A3446)
        val Brand = Color(0xFF5C93FF)
    }

    // ═══════════════════════════════════════════════════════
    // Spacing — 4dp 步进
    // ═══════════════════════════════════════════════════════

    object Space {
        /**
         * Every value is a multiple of 4dp, including pageH at 20 = 5 × 4. sectionGap shares lg's
         * 24dp but is a separate token, so either can change alone.
         */
        val xxs: Dp = 4.dp
        val xs: Dp = 8.dp
        val sm: Dp = 12.dp
        val md: Dp = 16.dp
        val lg: Dp = 24.dp
        val xl: Dp = 32.dp
        val pageH: Dp = 20.dp
        val sectionGap: Dp = 24.dp
    }

    // ═══════════════════════════════════════════════════════
    // Radius — 按组件区分
    // ═══════════════════════════════════════════════════════

    object Radius {
        val Card: Dp = 12.dp
        val Button: Dp = 10.dp
        val Input: Dp = 10.dp
        val Chip: Dp = 8.dp
        val Sheet: Dp = 16.dp
    }

    // ═══════════════════════════════════════════════════════
    // Elevation — 最小阴影轻量
    // ═══════════════════════════════════════════════════════

    object Elevation {
        /**
         * cardAlpha matches the alpha byte of cardShadowColor: 0x0F = 15, and 15/255 ≈ 0.06. The
         * sheet shadow's 0x14 = 20 gives about 8%.
         */
        val cardAlpha: Float = 0.06f
        val cardShadowColor = Color(0x0F367BFF)
        val cardBlur: Dp = 10.dp
        val cardOffsetY: Dp = 2.dp
        val sheetShadowColor = Color(0x14367BFF)
        val sheetBlur: Dp = 24.dp
    }

    // ═══════════════════════════════════════════════════════
    // Motion — 动画时长（毫秒）与最大位移
    // ═══════════════════════════════════════════════════════

    object Motion {
        /**
         * Durations are plain Int milliseconds, and maxTranslateDp is an Int rather than a Dp, so
         * callers apply the units themselves.
         */
        val fast = 160
        val normal = 240
        val maxTranslateDp: Int = 8
    }

    // ═══════════════════════════════════════════════════════
    // Type — 字号
    // ═══════════════════════════════════════════════════════

    object Type {
        /**
         * Min/Max pairs give size ranges. H1 equals TitleMax at 22sp, and H3 equals TitleMin at
         * 18sp.
         */
        val TitleMin = 18.sp
        val TitleMax = 22.sp
        val H1 = 22.sp
        val H2 = 20.sp
        val H3 = 18.sp
        val BodyMin = 14.sp
        val BodyMax = 16.sp
        val Body = 15.sp                 // 标准正文
        val ShadowSentence = 20.sp       // 影子跟读句子，需要醒目
        val Caption = 13.sp
        val CaptionMin = 12.sp
        val Phonetic = 14.sp             // IPA 发音
    }

    object Button {
        /**
         * Main and secondary buttons share the 44dp height, and text buttons are 8dp shorter at
         * 36dp.
         */
        val MainHeight: Dp = 44.dp
        val SecondaryHeight: Dp = 44.dp
        val TextHeight: Dp = 36.dp
        val PaddingH: Dp = 20.dp
    }
}
