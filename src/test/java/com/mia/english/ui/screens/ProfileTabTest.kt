/*
 * Drives the profile tab and the pages it opens, the way a user reaches them. openProfile signs up
 * a new user, launches the app, switches to the profile tab and returns the phone, so a test can
 * find that user in the stub store. waitFor matches whole node text. tap scrolls the node into
 * view first, except where a test passes scroll = false, as for the confirm buttons. Assertions
 * check both the screen and the stub backend's state or repository results.
 */
package com.mia.english.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.data.network.DataResult
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The profile tab and the pages it opens, as the user reaches them from home. */
@RunWith(AndroidJUnit4::class)
class ProfileTabTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = Backend.server.store
    private val repo get() = Backend.container.doudouRepository

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    /** Signs a new user in, starts the app on home and opens the profile tab. */
    private fun openProfile(): String {
        val phone = Backend.signUp()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("我的")
        rule.onNodeWithText("我的").performClick()
        waitFor("退出登录")
        return phone
    }

    /**
     * generateSequence stops at the first null, so the search ends when no started activity is
     * left; every activity it checks is taken off the shadow's queue.
     */
    private fun viewIntent(): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    @Test
    fun profileShowsTheAccountClearsTheCacheAndLogsOut() {
        // This 4096-byte file is what the clear reports as 4 KB, and it must be deleted.
        File(app.cacheDir, "rec.m4a").writeBytes(ByteArray(4096))
        openProfile()
        waitFor("小明")
        waitFor("有 4 项信息待接入（学号/班级由后台提供）")
        tap("清除缓存"); tap("清除", scroll = false)
        waitFor("已清除 4 KB 缓存")
        assertFalse(File(app.cacheDir, "rec.m4a").exists())
        tap("退出登录"); tap("确定退出", scroll = false)
        waitFor("未登录")
        assertEquals(null, runBlocking { Backend.container.tokenStore.token() })
    }

    @Test
    fun parentSettingsEditedAndSavedComeBack() {
        openProfile()
        tap("家长中心")
        // The button reads 保存设置 once the stored settings have loaded.
        waitFor("保存设置")
        // Two "＋" taps and flips of the first two toggles change the settings; reopening must show
        // "80 分钟", the first toggle on and the second off, which proves that the saved values came
        // back.
        tap("＋"); tap("＋")
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        tap("保存设置")
        waitFor("已保存")
        tap("‹")
        tap("家长中心")
        waitFor("80 分钟")
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        rule.onAllNodes(isToggleable())[1].assertIsOff()
    }

    @Test
    fun aNoticeMarkedReadLowersTheCountAndMarkAllEmptiesIt() {
        openProfile()
        tap("消息通知")
        waitFor("未读 3 条")
        // Opening one notice marks it read, 3 to 2; marking all brings both the screen and the
        // server to 0.
        tap("寒假打卡活动")
        waitFor("未读 2 条")
        tap("全部标为已读")
        waitFor("未读 0 条")
        rule.waitUntil(10_000) { (runBlocking { repo.notices() } as DataResult.Success).data.unread == 0 }
    }

    @Test
    fun activatingAPlanOpensItsPaymentPageAndStaysUnpaid() {
        val phone = openProfile()
        tap("我的会员")
        waitFor("开通学伴基础版")
        tap("按年")
        // "按年" picks yearly billing, so the order amount must be 29.0 times 12. The payment page
        // opens by ACTION_VIEW at the stub origin's /pay/ path with that order's number, and the
        // membership stays inactive because nothing is paid.
        tap("开通学伴基础版")
        waitFor("请在收银台完成支付")
        val order = store.state(store.users.first { it.phone == phone }).orders.last()
        assertEquals(29.0 * 12, order.amount, 0.001)
        assertEquals("${Backend.server.origin}/pay/${order.orderNo}", viewIntent()?.dataString)
        waitFor("未开通")
        assertFalse((runBlocking { repo.memberStatus() } as DataResult.Success).data.memberActive)
    }

    @Test
    fun theManualCheckReportsUpToDate() {
        openProfile()
        tap("关于Mia")
        // waitForIdle inside the condition lets the check's toast post before its text is read;
        // the toast is expected to name v0.7.28.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "已是最新版本 v0.7.28" }
    }
}
