package com.mia.english.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.mia.english.di.Locator
import com.mia.english.ui.theme.MiaColors

/**
 * 启动页：按本地会话（AuthRepository.isLoggedIn）决定进入首页还是登录页，并把自己移出回退栈。
 */
@Composable
internal fun SplashRoute(navController: NavHostController) {
    val loggedInFlow = remember { Locator.container().authRepository.isLoggedIn }
    // null until the saved session has been read.
    val loggedIn by loggedInFlow.collectAsState(initial = null)
    LaunchedEffect(loggedIn) {
        val target = when (loggedIn) {
            true -> Routes.HOME
            false -> Routes.LOGIN
            null -> return@LaunchedEffect
        }
        navController.navigate(target) { popUpTo(Routes.SPLASH) { inclusive = true } }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MiaColors.gold)
    }
}
