/*
 * Wraps the backend auth endpoints so that every call returns a DataResult instead of throwing.
 * Password login, SMS login and registration all go through authCall, which checks the
 * AuthResponse and saves the session into TokenStore before reporting success. sendCode and me map
 * their own responses. Every caught exception goes through mapError, and login state is read back
 * as flows from the same TokenStore.
 */
package com.mia.english.data.repo

import com.mia.english.data.model.AuthPayload
import com.mia.english.data.model.AuthResponse
import com.mia.english.data.model.LoginRequest
import com.mia.english.data.model.RegisterRequest
import com.mia.english.data.model.SendCodeRequest
import com.mia.english.data.model.SmsLoginRequest
import com.mia.english.data.model.UserDto
import com.mia.english.data.network.ApiClient
import com.mia.english.data.network.DataResult
import com.mia.english.data.network.MiaApi
import com.mia.english.data.network.TokenStore

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow

import retrofit2.HttpException

/**
 * 认证仓库：手机号登录 / 注册 / 鉴权状态。
 *
 * 所有后端调用统一返回 [DataResult]，不抛异常；token 与用户信息由 [TokenStore] 持久化。
 */
class AuthRepository(private val tokenStore: TokenStore) {

    /**
     * This is a getter, so ApiClient.api() is called again on every use rather than held in a
     * field.
     */
    private val api: MiaApi get() = ApiClient.api()

    // ----- 登录状态 -----

    /** 登录态：来自本地 [TokenStore]。 */
    val isLoggedIn: Flow<Boolean> get() = tokenStore.isLoggedInFlow

    val tokenFlow: Flow<String?> get() = tokenStore.tokenFlow

    // ----- 业务调用 -----

    /** 发送短信验证码（purpose=login）。 */
    suspend fun sendCode(phone: String): DataResult<String> = try {
        val r = api.sendSmsCode(SendCodeRequest(phone, "login"))
        // A successful response without an id still yields Success, with the literal "sent" as its
        // value.
        if (r.success) DataResult.Success(r.id ?: "sent")
        else DataResult.Failure(message = r.message ?: "验证码发送失败")
    } catch (e: Exception) {
        mapError(e)
    }

    /** 密码登录。 */
    suspend fun login(account: String, password: String): DataResult<AuthPayload> =
        authCall { api.login(LoginRequest(account = account, password = password)) }

    /** 短信验证码快速登录。 */
    suspend fun smsLogin(phone: String, code: String): DataResult<AuthPayload> =
        authCall { api.smsLogin(SmsLoginRequest(phone, code)) }

    /** 注册。 */
    suspend fun register(body: RegisterRequest): DataResult<AuthPayload> =
        authCall { api.register(body) }

    /** 拉取当前用户信息。 */
    suspend fun me(): DataResult<UserDto> = try {
        val r = api.me()
        val u = r.user
        // Both conditions are needed: code 0 with a null user is still a Failure, and it carries
        // that code 0.
        if (r.code == 0 && u != null) DataResult.Success(u)
        else DataResult.Failure(r.code, r.message ?: "获取用户信息失败")
    } catch (e: Exception) {
        mapError(e)
    }

    /**
     * Logout makes no network request; it only clears TokenStore, which isLoggedIn and tokenFlow
     * read from.
     */
    suspend fun logout() = tokenStore.clear()

    suspend fun currentUserId(): Long? = tokenStore.userId()
    suspend fun cachedName(): String? = tokenStore.name()
    suspend fun cachedPhone(): String? = tokenStore.phone()

    // ----- 内部：登录/注册通用封装 -----

    /** 执行登录/注册请求；响应含 token 与用户时先持久化会话再返回成功。 */
    private suspend fun authCall(block: suspend () -> AuthResponse): DataResult<AuthPayload> = try {
        val r = block()
        val token = r.token
        val user = r.user
        when {
            // The server code is checked first, so an error response keeps its own code even when
            // token or user are also missing; -2 marks a code-0 reply that lacks either one.
            r.code != 0 ->
                DataResult.Failure(r.code, r.message ?: "请求失败")
            token.isNullOrEmpty() || user == null ->
                DataResult.Failure(-2, "登录响应缺少 token（契约异常）")
            else -> {
                // Only this branch writes TokenStore, so a failed login leaves any earlier session
                // in place.
                tokenStore.saveSession(token, user.userId, user.role, user.name, user.phone)
                DataResult.Success(AuthPayload(token, user))
            }
        }
    } catch (e: Exception) {
        mapError(e)
    }

    /**
     * An HttpException keeps its status, so 401 gives Failure(401, "服务异常(401)"); an IOException
     * and any other exception both use code -1.
     */
    private fun mapError(e: Exception): DataResult.Failure = when (e) {
        // A cancelled caller stops here rather than going on with a Failure.
        is CancellationException -> throw e
        is HttpException -> DataResult.Failure(e.code(), "服务异常(${e.code()})", e)
        is IOException -> DataResult.Failure(-1, "网络连接失败，请检查网络", e)
        else -> DataResult.Failure(-1, e.message ?: "未知错误", e)
    }
}
