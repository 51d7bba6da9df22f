package com.mia.english.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 应用字阶，全部使用系统默认字体（不打包字体文件）。
 *
 * 字阶（字号/字重/行高）：
 *   headlineLarge 26/800/34 ink
 *   titleLarge    18/700/26 ink
 *   titleMedium   15/700/22 ink
 *   bodyMedium    14/400/21 ink2
 *   bodySmall     12/400/18 ink3
 *   labelSmall    10/500/14 ink4
 */
val MiaTypography = Typography(
    headlineLarge = TextStyle(fontSize = 26.sp, lineHeight = 34.sp, fontWeight = FontWeight.ExtraBold, color = MiaColors.ink, fontFamily = FontFamily.Default),
    titleLarge = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold, color = MiaColors.ink, fontFamily = FontFamily.Default),
    titleMedium = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold, color = MiaColors.ink, fontFamily = FontFamily.Default),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp, fontWeight = FontWeight.Normal, color = MiaColors.ink2, fontFamily = FontFamily.Default),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal, color = MiaColors.ink3, fontFamily = FontFamily.Default),
    labelSmall = TextStyle(fontSize = 10.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium, color = MiaColors.ink4, fontFamily = FontFamily.Default),
)
