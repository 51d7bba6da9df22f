/*
 * Produces the destination content for NoticesScreen; the screen gets only the back callback and
 * nothing from the back-stack entry.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.NoticesScreen

fun noticesDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    NoticesScreen(back)
}
