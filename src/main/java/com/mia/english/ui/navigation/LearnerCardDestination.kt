/*
 * Wraps LearnerCardScreen in the lambda type a Navigation Compose destination expects, forwarding
 * back and leaving the entry unread.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.LearnerCardScreen

fun learnerCardDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    LearnerCardScreen(back)
}
