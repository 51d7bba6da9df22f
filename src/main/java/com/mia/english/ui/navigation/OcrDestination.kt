/*
 * Returns destination content that renders OcrScreen with the fixed string "ocr" and the back
 * callback; the back-stack entry is ignored.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.OcrScreen

fun ocrDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    OcrScreen("ocr", back)
}
