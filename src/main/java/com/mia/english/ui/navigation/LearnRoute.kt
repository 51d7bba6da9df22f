/*
 * Renders the learning screen as one navigation destination and turns its three callbacks into
 * forward navigations on the supplied controller.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mia.english.ui.screens.LearnScreen

internal class LearnRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // None of these calls pops the back stack, so pressing back returns here. The unit id is
        // passed on through Routes.shadowFor.
        LearnScreen(
            onPronounce = { navController.navigate(Routes.PRONOUNCE) },
            onUnitSelected = { unitId ->
                navController.navigate(Routes.shadowFor(unitId))
            },
            onCorrection = { navController.navigate(Routes.CORRECTION) },
        )
    }
}
