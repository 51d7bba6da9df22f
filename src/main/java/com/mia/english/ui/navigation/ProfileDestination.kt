/*
 * Connects the profile screen to navigation and update checking: each entry callback navigates the
 * controller to a fixed route, and the update callback starts a manual check on the view model,
 * whose state supplies the shown version name.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.mia.english.ui.screens.ProfileScreen
import com.mia.english.ui.update.UpdateViewModel

/**
 * Profile screen: login, membership, parent-center and notices entry points
 * plus the manual version-update check.
 */
class ProfileDestination(
    private val navController: NavHostController,
    private val updateVm: UpdateViewModel,
    private val updateState: State<UpdateViewModel.UiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the State's value during composition makes this destination recompose when the
        // version name in the update state changes.
        val versionName = updateState.value.currentVersionName
        ProfileScreen(
            onGoLogin = { navController.navigate(Routes.LOGIN) },
            onOpenMembership = { navController.navigate(Routes.MEMBERSHIP) },
            onOpenParent = { navController.navigate(Routes.PARENT) },
            onCheckUpdate = { updateVm.checkManually() },
            currentVersion = versionName,
            onOpenNotices = { navController.navigate(Routes.NOTICES) },
        )
    }
}
