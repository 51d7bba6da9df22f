/*
 * Checks the update prompt shown on launch against the stub's newer version. launchWith rewrites
 * only minSupportedCode on the store's latest version before starting the activity, so the same
 * release is offered as optional with a minimum of 30 and as forced with 37. waitFor matches whole
 * node text, not substrings.
 */
package com.mia.english.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J26 on launch: the stub holds a newer version than the app's 36. */
@RunWith(AndroidJUnit4::class)
class UpdateCheckTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun launchWith(minSupportedCode: Int) {
        val store = Backend.server.store
        // copy keeps every other field of the content's latest version, so the version line and
        // the download name checked below come from there.
        store.latestVersion = store.content.latestVersion.copy(minSupportedCode = minSupportedCode)
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun launchShowsTheNewerVersionAndItsButtonOpensTheDownload() {
        launchWith(minSupportedCode = 30)
        waitFor("发现新版本")
        rule.onNodeWithText("v0.7.28 → v0.7.29").assertExists()
        rule.onNodeWithText("稍后再说").assertExists()
        rule.onNodeWithText("立即更新").performClick()
        // The update button is expected to start an ACTION_VIEW activity on the stub origin's apk
        // path, read here from the application shadow.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${Backend.server.origin}/download/mia-english-0.7.29.apk", opened.dataString)
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() {
        launchWith(minSupportedCode = 37)
        waitFor("需要更新才能继续使用")
        rule.onNodeWithText("稍后再说").assertDoesNotExist()
        // pressBackUnconditionally does not throw if back would leave the app, so the test can
        // then check that the forced prompt is still there.
        androidx.test.espresso.Espresso.pressBackUnconditionally()
        rule.onNodeWithText("需要更新才能继续使用").assertExists()
    }
}
