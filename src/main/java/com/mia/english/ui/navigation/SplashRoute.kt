package com.mia.english.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.mia.english.di.Locator
import com.mia.english.ui.theme.MiaColors
import kotlinx.coroutines.flow.first

/**
 * 启动页：按本地会话决定进入首页还是登录页，并把自己移出回退栈。
 */
@Composable
internal fun SplashRoute(navController: NavHostController) {
    LaunchedEffect(Unit) {
        val loggedIn = Locator.container().authRepository.isLoggedIn.first()
        navController.navigate(if (loggedIn) Routes.HOME else Routes.LOGIN) {
            popUpTo(Routes.SPLASH) { inclusive = true }
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MiaColors.gold)
    }
}
