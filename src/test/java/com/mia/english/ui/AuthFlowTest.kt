/*
 * Drives the sign-in screens of MainActivity end to end against the stub backend: password login,
 * login with an SMS code, and registration with an invite code. BackendRule (order 0) wraps the
 * activity rule (order 1), so the backend is up before the activity starts and is still up until
 * after it closes. Each test creates a server account through account(), fills fields found by
 * their label text, and waits for the texts the app shows in reply. The last checks look past the
 * UI into Backend.container and Backend.server.store for the token, the spent code and the
 * referral.
 */
package com.mia.english.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.data.network.DataResult
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in jobs (J1-J3), from MainActivity against the stub backend. */
@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    /**
     * Order 0 makes this the outer rule: it is set up before the activity rule and torn down after
     * it.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * Launches MainActivity for each test once the backend rule is in place.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** An account on the server with no session kept in the app. */
    private fun account(name: String): String {
        // signUp leaves a session behind, and resetApp clears it on the app side, so the account
        // can only be entered through the forms under test.
        val phone = Backend.signUp(name, "pw-123")
        Backend.resetApp()
        return phone
    }

    @Test
    fun passwordLoginChecksFieldsAndPasswordThenOpensHome() {
        // The returned phone is the login id used first; the name is tried later as the other
        // accepted id.
        val phone = account("小林")
        rule.waitForText("欢迎回来")
        rule.onNodeWithText("登录").performClick()
        // Tapping login with both fields empty is refused with the fill-in message.
        rule.waitForText("请填写账号和密码")
        rule.onNodeWithText("账号 / 手机号").performTextInput(phone)
        rule.onNodeWithText("密码").performTextInput("wrong")
        rule.onNodeWithText("登录").performClick()
        // A wrong password gets the wrong-account-or-password message and the screen stays on
        // login.
        rule.waitForText("账号或密码错误")
        // The account may be the name as well as the phone.
        rule.onNodeWithText("账号 / 手机号").performTextReplacement("小林")
        // Replacement, not input, so the earlier wrong value is overwritten instead of appended
        // to.
        rule.onNodeWithText("密码").performTextReplacement("pw-123")
        rule.onNodeWithText("登录").performClick()
        rule.waitForText("你好，小林")
        // A non-empty token is kept after login; `!!` fails the test if the store holds none.
        assertTrue(runBlocking { Backend.container.tokenStore.token() }!!.isNotEmpty())
    }

    @Test
    fun smsLoginSendsACodeCountsDownAndLogsIn() {
        val phone = account("小周")
        rule.waitForText("欢迎回来")
        rule.onNodeWithText("使用验证码登录").performClick()
        // Seven digits is too short, so the send tap is refused with the 11-digit message.
        rule.onNodeWithText("手机号").performTextInput("1380000")
        rule.onNodeWithText("获取验证码").performClick()
        rule.waitForText("请输入 11 位手机号")
        rule.onNodeWithText("手机号").performTextReplacement(phone)
        rule.onNodeWithText("获取验证码").performClick()
        // A successful send turns the button into a 60-second countdown.
        rule.waitForText("60s 后重发")
        // Reads the code the stub server stored for this phone; getValue throws if none was sent.
        val code = Backend.server.store.smsCodes.getValue(phone)
        rule.onNodeWithText("验证码").performTextInput(code)
        rule.onNodeWithText("登录").performClick()
        rule.waitForText("你好，小周")
        // A code is used once; a wrong one is refused the same way.
        val again = runBlocking { Backend.container.authRepository.smsLogin(phone, code) }
        // The cast throws if the repeated login succeeded, which also fails the test.
        assertEquals(1003, (again as DataResult.Failure).code)
    }

    @Test
    fun registerWithInviteCodeRefusesATakenPhoneAndLinksBackToLogin() {
        val taken = account("小王")
        rule.waitForText("欢迎回来")
        rule.onNodeWithText("还没有账号？立即注册").performClick()
        rule.waitForText("注册 Mia")
        rule.onNodeWithText("昵称 / 姓名").performTextInput("小新")
        rule.onNodeWithText("手机号").performTextInput(taken)
        rule.onNodeWithText("密码").performTextInput("pw-456")
        rule.onNodeWithText("邀请码（选填）").performTextInput("MIA2026")
        rule.onNodeWithText("注册并登录").performClick()
        // A phone already on the server is refused, and the form offers the way back to login.
        rule.waitForText("该手机号已注册，请直接登录")
        rule.onNodeWithText("已有账号？去登录").performClick()
        rule.waitForText("欢迎回来")
        // Leaving and reopening registration gives an empty form, so the fields are typed again
        // from scratch.
        rule.onNodeWithText("还没有账号？立即注册").performClick()
        rule.waitForText("注册 Mia")
        rule.onNodeWithText("昵称 / 姓名").performTextInput("小新")
        // newPhone gives a number no account uses, so this registration goes through.
        rule.onNodeWithText("手机号").performTextInput(Backend.newPhone())
        rule.onNodeWithText("密码").performTextInput("pw-456")
        rule.onNodeWithText("邀请码（选填）").performTextInput("MIA2026")
        rule.onNodeWithText("注册并登录").performClick()
        rule.waitForText("你好，小新")
        // last() takes the newest server user, the one just registered, and checks that the invite
        // code was kept as referredBy.
        assertEquals("MIA2026", Backend.server.store.users.last().referredBy)
    }
}
