package com.mia.english.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.data.network.DataResult
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** How the repositories turn HTTP errors, network errors and envelopes into DataResult. */
@RunWith(AndroidJUnit4::class)
class RepositoryResultTest {
    @get:Rule
    val backend = BackendRule()

    private val repo get() = Backend.container.doudouRepository
    private val auth get() = Backend.container.authRepository

    private fun failure(r: DataResult<*>): DataResult.Failure {
        assertTrue("expected a failure, got $r", r is DataResult.Failure)
        return r as DataResult.Failure
    }

    @Test
    fun httpStatusesBecomeTheirCodesWithTheirMessages() = runBlocking {
        // Not signed in: the stub refuses a user's own call with 401.
        failure(repo.stats()).let { assertEquals(401 to "登录已过期，请重新登录", it.code to it.message) }
        // A path the stub does not serve.
        failure(repo.units("v", "g", "t")).let { assertEquals(404 to "接口未开通（doudou/* 未挂载到网关）", it.code to it.message) }
        Backend.faults["doudou/stats"] = Fault(501)
        failure(repo.stats()).let { assertEquals(501 to "服务端未配置该能力", it.code to it.message) }
        Backend.faults["doudou/stats"] = Fault(503)
        failure(repo.stats()).let { assertEquals(503 to "服务异常(503)", it.code to it.message) }
        Backend.faults["doudou/stats"] = Fault(null)
        failure(repo.stats()).let { assertEquals(-1 to "网络连接失败，请检查网络", it.code to it.message) }
    }

    @Test
    fun envelopesNeedCodeZeroAndData() = runBlocking {
        Backend.signUp()
        Backend.faults["doudou/stats"] = Fault(200, """{"code":7,"message":"额度不足"}""")
        failure(repo.stats()).let { assertEquals(7 to "额度不足", it.code to it.message) }
        Backend.faults["doudou/stats"] = Fault(200, """{"code":0}""")
        failure(repo.stats()).let { assertEquals(0 to "请求失败", it.code to it.message) }
        Backend.faults.clear()
        assertTrue(repo.stats() is DataResult.Success)
    }

    @Test
    fun aCancelledCallerStopsInsteadOfGoingOnWithAFailure() = runBlocking {
        Backend.signUp()
        for ((path, call) in listOf<Pair<String, suspend () -> DataResult<*>>>("doudou/stats" to { repo.stats() }, "auth/me" to { auth.me() })) {
            var result: DataResult<*>? = null
            Backend.delays[path] = 1000
            val job = launch { result = call() }
            while (path in Backend.delays) delay(5)
            job.cancelAndJoin()
            assertNull(result)
        }
    }

    @Test
    fun authCallsMapTheirOwnErrors() = runBlocking {
        failure(auth.me()).let { assertEquals(401 to "服务异常(401)", it.code to it.message) }
        failure(auth.login("nobody-${Backend.newPhone()}", "x")).let { assertEquals(1002 to "账号或密码错误", it.code to it.message) }
        Backend.faults["auth/login"] = Fault(200, """{"code":0}""")
        failure(auth.login("a", "b")).let { assertEquals(-2, it.code) }
        assertEquals(null, Backend.container.tokenStore.token())
        Backend.faults["auth/login"] = Fault(null)
        failure(auth.login("a", "b")).let { assertEquals(-1 to "网络连接失败，请检查网络", it.code to it.message) }
    }
}
