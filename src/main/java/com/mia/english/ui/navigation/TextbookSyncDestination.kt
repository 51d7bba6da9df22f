/*
 * Supplies TextbookSyncScreen as a Navigation Compose destination body, with back passed through
 * unchanged and the entry argument unused.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.TextbookSyncScreen

fun textbookSyncDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    TextbookSyncScreen(back)
}
