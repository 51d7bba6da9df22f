package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mia.english.ui.screens.HomeScreen

/**
 * Home tab; every entry on it navigates by route string, so each must be registered in the NavHost.
 */
internal class HomeRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HomeScreen(onNavigate = { navController.navigate(it) })
    }
}
