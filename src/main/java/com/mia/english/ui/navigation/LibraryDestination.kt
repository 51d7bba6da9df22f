/*
 * Adapts the library screen to a destination object whose composable invoke renders it, passing
 * the constructor's back callback as onBack.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.mia.english.ui.screens.LibraryScreen

/** Library screen. */
class LibraryDestination(private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LibraryScreen(onBack = back)
    }
}
