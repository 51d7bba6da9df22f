package com.mia.english.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** J16: the knowledge graph from the floating menu, and the tap rule its selection rests on. */
@RunWith(AndroidJUnit4::class)
class KnowledgeGraphTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()


    /** The graph's card: the only traversal group with nothing inside (the canvas has no semantics). */
    private fun canvas() = rule.onNode(
        SemanticsMatcher("graph canvas") { it.children.isEmpty() && SemanticsProperties.IsTraversalGroup in it.config },
        useUnmergedTree = true,
    )

    /** Taps a node at its fractional position, mapped like the screen does with 24 px padding. */
    private fun tapNode(x: Float, y: Float) =
        canvas().performTouchInput { click(Offset(24 + x * (width - 48), 24 + y * (height - 48))) }

    private fun openGraphOnGreetings() {
        Backend.signUp()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("✚")
        rule.onNodeWithText("✚").performClick()
        rule.onNodeWithText("知识图谱").performClick()
        rule.waitForText("14 节点")
        tapNode(0.15f, 0.15f)
        rule.waitForText("掌握 50%")
    }

    @Test
    fun practisingANodeChangesItsMasteryOnTheGraph() {
        openGraphOnGreetings()
        rule.onNodeWithText("我还不熟").performScrollTo().performClick()
        rule.waitForText("40% · 错 0")
        rule.waitForText("掌握 40%")
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "掌握度更新为 40%" }
    }

    @Test
    fun aTapFarFromEveryNodeClearsTheSelection() {
        openGraphOnGreetings()
        // The top strip between 打招呼 and 颜色词: over 60 px from every node.
        canvas().performTouchInput { click(Offset(96f, 4f)) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("掌握 50%").fetchSemanticsNodes().isEmpty() }
    }
}
