/*
 * Builds a single light Material 3 colour scheme from the app's colour tokens. MiaTheme installs
 * it together with MiaTypography, so composables inside read these values through MaterialTheme.
 */
package com.mia.english.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads. The primary, secondary, tertiary and error roles all put white
 * content on top, and both outline roles share one line colour.
 */
private val MiaLightScheme = lightColorScheme(
    primary = MiaColors.gold,
    onPrimary = Color.White,
    primaryContainer = MiaTokens.BrandSoft,
    onPrimaryContainer = MiaTokens.BrandPressed,
    secondary = MiaColors.ink2,
    onSecondary = Color.White,
    secondaryContainer = MiaTokens.BgSubtle,
    onSecondaryContainer = MiaColors.ink,
    tertiary = MiaColors.ink3,
    onTertiary = Color.White,
    background = MiaColors.creamTop,
    onBackground = MiaColors.ink,
    surface = MiaColors.card,
    onSurface = MiaColors.ink,
    surfaceVariant = MiaColors.creamBottom,
    onSurfaceVariant = MiaColors.ink3,
    error = MiaColors.errorText,
    onError = Color.White,
    outline = MiaColors.line,
    outlineVariant = MiaColors.line,
)

@Composable
fun MiaTheme(
    // 目前始终使用浅色方案，darkTheme 不参与配色
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // No shapes argument is passed, so MaterialTheme's default shapes apply.
    MaterialTheme(
        colorScheme = MiaLightScheme,
        typography = MiaTypography,
        content = content,
    )
}
