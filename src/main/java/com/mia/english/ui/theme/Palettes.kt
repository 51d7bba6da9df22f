/*
 * Defines four candidate colour schemes as PaletteSpec values, each with a short id, a description
 * and opaque or translucent ARGB colours. The colours are passed by position, so a colour's role
 * depends only on where it sits in the argument list. Inserting, dropping or reordering one
 * argument moves every later colour into a different slot, and the compiler does not catch it. The
 * object holds only constants and performs no selection.
 */
package com.mia.english.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 候选配色方案。
 * 颜色按 PaletteSpec 的参数顺序依次传入；A/B/C 只传前 20 个，其余槽位取 PaletteSpec 的默认值。
 */
object Palettes {
    /**
     * The fourth slot is the first colour made translucent: 0x1FFFC800 is 0xFFFFC800 with alpha
     * 0x1F, which is 31/255 or about 12%. Slots 17 to 19 are slots 14 to 16 at alpha 0x1A, about
     * 10%. Slot 20 repeats the red from slot 16.
     */
    val A_RED_YELLOW_GREEN = PaletteSpec(
        "A",
        "纯白+黑字+红黄绿（无蓝，黄主按钮）",
        Color(0xFFFFC800), Color(0xFFE5B400), Color(0xFFFFE58F), Color(0x1FFFC800),
        Color(0xFF111318), Color(0xFFFFFFFF), Color(0xFFFAFAFA), Color(0xFFFFFFFF),
        Color(0xFF111318), Color(0xFF666666), Color(0xFF999999), Color(0xFFE5E5E5),
        Color(0xFFE5E5E5), Color(0xFF34C787), Color(0xFFFF9500), Color(0xFFFF3B30),
        Color(0x1A34C787), Color(0x1AFF9500), Color(0x1AFF3B30), Color(0xFFFF3B30),
    )

    /**
     * Unlike A, the fourth slot here is an opaque light tint. Slots 17 to 19 still follow A's
     * 0x1A-alpha pattern, and slot 20 again repeats slot 16.
     */
    val B_BLUE_UNUSED = PaletteSpec(
        "B",
        "色板v2 晴空蓝主操作",
        Color(0xFF367BFF), Color(0xFF2A63D6), Color(0xFFA9C4FF), Color(0xFFEAF1FF),
        Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF5F7FA), Color(0xFFFFFFFF),
        Color(0xFF111318), Color(0xFF2B2F36), Color(0xFF8A9099), Color(0xFFE8ECF2),
        Color(0xFFE8ECF2), Color(0xFF34C787), Color(0xFFFFB344), Color(0xFFFF6B6B),
        Color(0x1A34C787), Color(0x1AFFB344), Color(0x1AFF6B6B), Color(0xFFFF6B6B),
    )

    // 纯灰阶，无彩色
    val C_BLACK_WHITE = PaletteSpec(
        "C",
        "黑白（无彩色，李明 2026-10-31 拍板）",
        Color(0xFF111318), Color(0xFF000000), Color(0xFFC8C8C8), Color(0xFFF2F2F2),
        Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFFAFAFA), Color(0xFFFFFFFF),
        Color(0xFF111318), Color(0xFF666666), Color(0xFF999999), Color(0xFFE5E5E5),
        Color(0xFFE5E5E5), Color(0xFF111318), Color(0xFF666666), Color(0xFF111318),
        Color(0xFFF2F2F2), Color(0xFFF2F2F2), Color(0xFFF2F2F2), Color(0xFF111318),
    )

    // 唯一填满全部 29 个颜色槽位的方案
    val D_BRAND_V2 = PaletteSpec(
        "D",
        "自有品牌色板v2 · 电光靛+墨蓝（李明 2026-11-02 拍板）",
        Color(0xFF367BFF), Color(0xFF367BFF), Color(0xFFA9C4FF), Color(0xFFEAF1FF),
        Color(0xFF111318), Color(0xFFFFFFFF), Color(0xFFF5F7FA), Color(0xFFFFFFFF),
        Color(0xFF111318), Color(0xFF2B2F36), Color(0xFF6B7280), Color(0xFFE8ECF2),
        Color(0xFFE8ECF2), Color(0xFF34C787), Color(0xFFFFB344), Color(0xFFFF6B6B),
        Color(0x1A34C787), Color(0x1AFFB344), Color(0x1AFF6B6B), Color(0xFFE84545),
        Color(0xFF12734A), Color(0xFF965900), Color(0xFFCC2E2E), Color(0xFF2560CC),
        Color(0xFF8A9099), Color(0xFF178A59), Color(0xFFB86E00), Color(0xFFE84545),
        Color(0xFF16397A),
    )
}
