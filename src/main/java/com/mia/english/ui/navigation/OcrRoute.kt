package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.OcrScreen

internal class OcrRoute(
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The mode is passed as a fixed literal, and closing goes through the supplied back
        // callback.
        OcrScreen(mode = "correction", onBack = back)
    }
}
