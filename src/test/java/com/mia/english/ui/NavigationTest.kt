/*
 * Checks the floating menu and the bottom tabs after sign-in. @Before signs up, launches the main
 * activity and waits for the home greeting, so each test starts on home with the menu ball
 * showing.
 */
package com.mia.english.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J6 floating menu over the app and J7 bottom tabs, after sign-in. */
@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Matching on text and click action together picks the tab itself when the same label also
     * appears elsewhere as plain text.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    @Before
    fun openHome() {
        Backend.signUp()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("你好")
    }

    @Test
    fun aMenuRowOpensItsScreenAndTheBallHidesOnFocusPages() {
        rule.onNodeWithText("✚").performClick()
        rule.waitForText("Mia 全功能")
        rule.onNodeWithText("跟读纠音").performClick()
        rule.waitForText("要跟读的句子")
        // On a focus page opened from the menu, the ball "✚" must be gone; back returns home,
        // where it shows again.
        rule.onNodeWithText("✚").assertDoesNotExist()
        Espresso.pressBack()
        rule.waitForText("你好")
        rule.onNodeWithText("✚").assertExists()
    }

    @Test
    fun switchingTabsKeepsEachTabsState() {
        tab("学习")
        rule.waitForText("My Family")
        // Choosing L2 hides the L1 content "Hello!"; after a trip to home the learning tab must
        // still be on L2, so the same absence is asserted again.
        rule.onNodeWithText("L2").performClick()
        rule.onNodeWithText("Hello!").assertDoesNotExist()
        tab("首页")
        rule.waitForText("今日数据")
        tab("学习")
        rule.waitForText("My Family")
        rule.onNodeWithText("Hello!").assertDoesNotExist()
    }
}
