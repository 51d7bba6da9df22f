/*
 * Holds the auth screens' view state: progress, error text, success, and code-resend countdown.
 */
package com.mia.english.ui.screens.auth

data class AuthUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    /** 验证码是否已发送 */
    val codeSent: Boolean = false,
    /** 验证码重发倒计时秒数 */
    val countdown: Int = 0,
)
