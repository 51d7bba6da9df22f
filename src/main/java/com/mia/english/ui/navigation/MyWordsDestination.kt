package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mia.english.ui.screens.MyWordsScreen

/**
 * Builds the content lambda for this destination; the back-stack entry goes unused.
 */
fun myWordsDestination(back: () -> Unit, navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    // Navigation callbacks are remembered per controller instance
    val toLearn: () -> Unit = remember(navController) { { navController.navigate(Routes.LEARN) } }
    val toLibrary: () -> Unit = remember(navController) { { navController.navigate(Routes.LIBRARY) } }
    MyWordsScreen(back, toLearn, toLibrary)
}
