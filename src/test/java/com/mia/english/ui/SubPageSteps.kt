package com.mia.english.ui

import android.os.Looper.getMainLooper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.robolectric.Shadows.shadowOf

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Scrolls home to its end and opens the entry with this title through its click action, which
 * holds wherever home's late-loading parts have moved it meanwhile.
 */
fun ComposeTestRule.openFromHome(title: String) {
    waitForText(title)
    onAllNodes(hasScrollAction()).onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
    onNodeWithText(title).performSemanticsAction(SemanticsActions.OnClick)
}

/** Runs the main looper until cond holds (network replies come back on it). */
fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs the main looper for [ms], so that replies held back by a delay have landed. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil { System.currentTimeMillis() >= end }
}
