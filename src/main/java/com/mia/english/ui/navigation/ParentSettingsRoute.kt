/*
 * Shows the parent settings screen as a destination, passing only the supplied back callback;
 * neither the scope nor the back stack entry is read.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.ParentSettingsScreen

internal class ParentSettingsRoute(
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ParentSettingsScreen(back = back)
    }
}
