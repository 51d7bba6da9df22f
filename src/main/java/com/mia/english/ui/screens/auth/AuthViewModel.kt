/*
 * Drives the password login, SMS-code login and registration screens by publishing one AuthUiState
 * through a StateFlow. Each action first checks its input locally and, on failure, writes a
 * Chinese error message and returns. Otherwise it launches in viewModelScope, sets loading, awaits
 * the repository call and maps the DataResult Success or Failure into the state. A successful code
 * send also starts a one-second ticker that lowers countdown to zero.
 */
package com.mia.english.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.RegisterRequest
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(private val repo: AuthRepository) : ViewModel() {

    /**
     * Every update copies the current value, so fields a step doesn't name, such as codeSent,
     * carry over unchanged.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /** 发送手机验证码，成功后进入 60 秒倒计时 */
    fun sendCode(phone: String) {
        // Only the length is checked, so a 10-digit input like 1380013800 is rejected while any
        // 11-character string is passed on.
        if (phone.length != 11) {
            _state.value = _state.value.copy(error = "请输入 11 位手机号")
            return
        }
        viewModelScope.launch {
            // Clearing error here hides the previous attempt's message while the request runs.
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.sendCode(phone)) {
                is DataResult.Success -> {
                    // countdown is set to 60 at once, so the full wait shows before the first tick
                    // a second later.
                    _state.value = _state.value.copy(loading = false, codeSent = true, countdown = 60)
                    startCountdown()
                }
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    private fun startCountdown() {
        viewModelScope.launch {
            var left = 60
            // Ticks 60 times, one second apart, publishing 59, 58 … 0, then stops.
            while (left > 0) {
                delay(1000)
                left -= 1
                _state.value = _state.value.copy(countdown = left)
            }
        }
    }

    fun login(account: String, password: String) {
        if (account.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "请填写账号和密码")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // On success only loading and success change, and error stays null from the earlier
            // reset.
            when (val r = repo.login(account, password)) {
                is DataResult.Success -> _state.value = _state.value.copy(loading = false, success = true)
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    /** 验证码登录：手机号 + 验证码直接登录 */
    fun smsLogin(phone: String, code: String) {
        if (phone.isBlank() || code.isBlank()) {
            _state.value = _state.value.copy(error = "请填写手机号和验证码")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.smsLogin(phone, code)) {
                is DataResult.Success -> _state.value = _state.value.copy(loading = false, success = true)
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    /** 注册：携带姓名 + 手机号 + 密码 + 邀请码一并提交 */
    fun register(name: String, phone: String, password: String, inviteCode: String?) {
        if (name.isBlank() || phone.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // Role is always "user". A null or blank invite code is sent as a null ref, so "  "
            // becomes null.
            val body = RegisterRequest(name = name, phone = phone, password = password, role = "user", ref = inviteCode?.takeIf { it.isNotBlank() })
            when (val r = repo.register(body)) {
                is DataResult.Success -> _state.value = _state.value.copy(loading = false, success = true)
                is DataResult.Failure -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    /**
     * Drops the shown error without touching loading, success or codeSent.
     */
    fun clearError() { _state.value = _state.value.copy(error = null) }
}
