/*
 * Builds the route content for ReviewCenterScreen; the lambda reads nothing from its back-stack
 * entry and hands over only back.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.ReviewCenterScreen

fun reviewCenterDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    ReviewCenterScreen(back)
}
