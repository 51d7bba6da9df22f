/*
 * Adapts PronounceCoachScreen to the AnimatedContentScope content lambda used by Navigation
 * Compose, forwarding back and ignoring the entry passed in.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.PronounceCoachScreen

fun pronounceCoachDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    PronounceCoachScreen(back)
}
