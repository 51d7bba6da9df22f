/*
 * Adapts the error book screen to a destination object whose composable invoke renders it with the
 * back callback given at construction.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.mia.english.ui.screens.ErrorBookScreen

/** Error book screen. */
class ErrorBookDestination(private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ErrorBookScreen(
            onBack = back
        )
    }
}
