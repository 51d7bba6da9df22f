package com.mia.english

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.testing.BackendRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnLoginWhenNobodyIsLoggedIn() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("欢迎回来").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("使用验证码登录").assertIsDisplayed()
    }
}
