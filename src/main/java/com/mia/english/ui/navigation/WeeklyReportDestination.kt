/*
 * Wraps WeeklyReportScreen in a navigation destination content lambda; only the back callback
 * reaches the screen, and the entry is unused.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.WeeklyReportScreen

fun weeklyReportDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    WeeklyReportScreen(back)
}
