/*
 * Shows the shadow screen for the unit id carried in the back stack entry's arguments.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.ShadowScreen

internal class ShadowRoute(
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle, a missing key or a blank value all give null, so "  " becomes null and
        // the screen gets either a non-blank id or none.
        val unitId = entry.arguments?.getString(Routes.ARG_UNIT_ID)?.takeIf { it.isNotBlank() }
        ShadowScreen(onBack = back, unitId = unitId)
    }
}
