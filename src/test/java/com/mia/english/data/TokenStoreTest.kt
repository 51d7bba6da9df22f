package com.mia.english.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TokenStoreTest {
    @get:Rule
    val backend = BackendRule()

    private val store get() = Backend.container.tokenStore

    @Test
    fun sessionIsSavedWholeAndClearedWithThePendingInvite() = runBlocking {
        store.savePendingInvite("MIA2026")
        store.saveSession("t-1", 42, "user", "小明", "13700000000")
        assertTrue(store.isLoggedInFlow.first())
        assertEquals(listOf("t-1", "user", "小明", "13700000000"), listOf(store.token(), store.role(), store.name(), store.phone()))
        assertEquals(42L, store.userId())
        store.clear()
        assertFalse(store.isLoggedInFlow.first())
        assertNull(store.pendingInviteCode())
    }

    @Test
    fun anEmptyTokenCountsAsLoggedOut() = runBlocking {
        store.saveToken("")
        assertFalse(store.isLoggedInFlow.first())
    }
}
