/*
 * Shows the login screen with the shared auth factory and maps its outcomes to navigation. Success
 * moves to home, and the register link pushes the register screen.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mia.english.ui.screens.auth.AuthViewModelFactory
import com.mia.english.ui.screens.auth.LoginScreen

internal class LoginRoute(
    private val authFactory: AuthViewModelFactory,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(
            factory = authFactory,
            onLoginSuccess = { navController.navigate(Routes.HOME) { popUpTo(navController.graph.id) { inclusive = true } } },
            onGoRegister = { navController.navigate(Routes.REGISTER) },
        )
    }
}
