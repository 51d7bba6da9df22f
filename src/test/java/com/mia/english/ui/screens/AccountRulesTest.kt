/*
 * Tests the profile, membership and notices view models directly against the stub backend, with no
 * composables. settle runs the main looper once and sleeps 20 ms, giving replies time to land.
 * idleUntil is used where the test can name the state it waits for. Faults are set per endpoint in
 * Backend.faults, so a test can make chosen calls fail and watch how a view model reacts.
 */
package com.mia.english.ui.screens

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.data.network.DataResult
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import com.mia.english.ui.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules profile, membership and notices rest on, through their view models. */
@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    @get:Rule
    val backend = BackendRule()

    private val auth get() = Backend.container.authRepository
    private val repo get() = Backend.container.doudouRepository

    private fun settle() { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun loggedOutProfileMakesNoCallsAndA401LogsOut() {
        // Any call would fail and leave its notice in the state.
        listOf("auth/me", "doudou/profile/summary", "advisor-member/status").forEach { Backend.faults[it] = Fault(500) }
        val out = ProfileViewModel(auth, repo)
        // A hundred settles, about 2 s, give any call time to fail; a state still equal to the
        // default shows that none was made while logged out.
        repeat(100) { settle() }
        assertEquals(ProfileUiState(), out.state.value)

        Backend.signUp()
        Backend.faults["auth/me"] = Fault(401)
        val vm = ProfileViewModel(auth, repo)
        // A 401 from auth/me must both clear the stored token and reset the view model to its
        // defaults.
        idleUntil { runBlocking { Backend.container.tokenStore.token() } == null && vm.state.value == ProfileUiState() }
    }

    @Test
    fun activateIsRefusedWhenLoggedOut() {
        val vm = MembershipViewModel(repo, auth)
        idleUntil { vm.state.value.plans.isNotEmpty() && !vm.state.value.loading }
        // Plans are loaded while logged out, so the refusal comes from the missing login, not from
        // missing plans, and no pay url is set.
        vm.activate("basic")
        repeat(5) { settle() }
        assertEquals("请先登录再开通会员", vm.state.value.error)
        assertNull(vm.state.value.payUrl)
    }

    @Test
    fun inviteCodeOnlyForPartners() {
        Backend.signUp()
        val user = MembershipViewModel(repo, auth).apply { loadInvite() }
        idleUntil { user.state.value.inviteError != null }
        assertEquals("你还不是合伙人，需先申请（后端规则）", user.state.value.inviteError)

        // Logs in as the partner account the stub knows, after which the invite code loads instead
        // of an error.
        runBlocking { auth.login("13900000000", "mia-partner") }
        val partner = MembershipViewModel(repo, auth).apply { loadInvite() }
        idleUntil { partner.state.value.inviteCode != null }
        assertEquals("MIA2026", partner.state.value.inviteCode)
    }

    @Test
    fun markingOneNoticeReadTwiceCountsOnce() {
        Backend.signUp()
        val vm = NoticesViewModel(repo)
        idleUntil { vm.state.value.list.isNotEmpty() }
        val id = vm.state.value.list.first().id
        vm.markRead(id)
        vm.markRead(id)
        // Both calls mark the same id, so the local count drops only once, and the server must
        // agree on the same 2.
        assertEquals(2, vm.state.value.unread)
        idleUntil { (runBlocking { repo.notices() } as DataResult.Success).data.unread == 2 }
    }
}
