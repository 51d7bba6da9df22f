package com.mia.english.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * J5: the naming dialog on first run, its defaults and cap, and the names in the greetings.
 * The build runs this class in a JVM of its own, so the companion store starts empty.
 */
@RunWith(AndroidJUnit4::class)
class CompanionTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun namingOnFirstRunIsSavedAndGreetsWithTheNamesThenRenameKeepsDefaultsAndCap() {
        Backend.signUp("小米")
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("我还没有名字，你能帮我起一个吗？")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("给我起的名字").performTextInput("豆豆")
        rule.onNodeWithText("下一步").performClick()
        rule.waitForText("以后我就叫「豆豆」")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("你的名字").performTextInput("小米")
        rule.onNodeWithText("你的年级（选填）").performTextInput("3")
        rule.onNodeWithText("下一步").performClick()
        rule.waitForText("我叫「豆豆」，你叫「小米」。")
        rule.onNodeWithText("结成伙伴").performClick()
        rule.waitForText("小米，我在呢，我们接着加油呀")
        // The sprite's greeting bubble shows above the sprite, not under it.
        val bubble = rule.onNodeWithText("小米，我在呢，我们接着加油呀").getBoundsInRoot()
        val sprite = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).getBoundsInRoot()
        assertTrue(bubble.bottom <= sprite.top)
        val store = Backend.container.companionStore
        assertEquals(Triple("豆豆", "小米", "3"), runBlocking { Triple(store.companionName(), store.childName(), store.childGrade()) })
        rule.waitForText("豆豆")

        // ✎ on the home stage renames: a blank name falls back to its default, and a name longer
        // than 12 characters is not taken.
        rule.onNodeWithText("✎").performClick()
        rule.waitForText("你好呀！")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("给我起的名字").performTextInput("一二三四五六七八九十壹贰叁")
        rule.onNodeWithText("下一步").performClick()
        rule.waitForText("以后我就叫「小精灵」")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("你的名字").performTextInput("一二三四五六七八九十壹贰")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("结成伙伴").performClick()
        rule.waitUntil(10_000) { runBlocking { store.companionName() } == "小精灵" }
        assertEquals("一二三四五六七八九十壹贰", runBlocking { store.childName() })
    }
}
