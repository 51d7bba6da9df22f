/*
 * Renders a login form that switches between account-and-password and phone-and-SMS-code sign-in,
 * both driven by one AuthViewModel built from the supplied factory. The typed inputs and the mode
 * flag live in local remembered state. Loading, error, success and the resend countdown are read
 * from the view model's state flow. The submit button calls login or smsLogin depending on the
 * mode, and a success flag in state triggers navigation through onLoginSuccess. MiaField is the
 * shared single-line input, and CodeField pairs it with a send-code button gated by the countdown.
 */
package com.mia.english.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.theme.MiaColors

/** 登录屏 —— 账号密码 / 短信验证码 二合一。 */
@Composable
fun LoginScreen(
    factory: AuthViewModelFactory,
    onLoginSuccess: () -> Unit,
    onGoRegister: () -> Unit,
) {
    // viewModel with a factory returns the instance held by the nearest ViewModelStoreOwner, so
    // recomposition reuses the same view model and its in-flight requests instead of creating a
    // new one.
    val vm: AuthViewModel = viewModel(factory = factory)
    val state by vm.state.collectAsState()

    // Each mode keeps its own variables, so toggling modes does not erase what was typed in the
    // other mode, and switching back shows it again.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var smsMode by remember { mutableStateOf(false) }

    // Keyed on state.success, the effect reruns only when that value changes, so a success that
    // stays true calls onLoginSuccess once rather than on every recomposition.
    LaunchedEffect(state.success) { if (state.success) onLoginSuccess() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(60.dp))
        Text("欢迎回来", color = MiaColors.ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("登录后解锁全部 AI 学伴功能", color = MiaColors.ink4, fontSize = 13.sp)

        if (smsMode) {
            MiaField(phone, { phone = it }, "手机号", KeyboardType.Phone)
            // The send action reads phone at click time, so the code goes to whatever number is
            // currently entered.
            CodeField(code, { code = it }, state) { vm.sendCode(phone) }
        } else {
            MiaField(account, { account = it }, "账号 / 手机号", KeyboardType.Text)
            MiaField(password, { password = it }, "密码", KeyboardType.Password, isPassword = true)
        }

        // One error slot serves both modes, which is why toggling the mode clears it.
        state.error?.let { Text(it, color = MiaColors.errorText, fontSize = 12.sp) }

        // While loading, the button is disabled and its label changes, which blocks a second login
        // call until the first one finishes.
        MiaPrimaryButton(
            text = if (state.loading) "请稍候…" else "登录",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
        ) {
            if (smsMode) vm.smsLogin(phone, code) else vm.login(account, password)
        }

        // The mode flip and clearError run together, so an error from one mode is not shown under
        // the other mode's fields.
        TextButton(onClick = { smsMode = !smsMode; vm.clearError() }) {
            Text(
                if (smsMode) "使用密码登录" else "使用验证码登录",
                color = MiaColors.goldDeep, fontSize = 13.sp,
            )
        }
        TextButton(onClick = onGoRegister) {
            Text("还没有账号？立即注册", color = MiaColors.goldDeep, fontSize = 13.sp)
        }

        if (state.loading) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MiaColors.gold)
            }
        }
    }
}

@Composable
fun MiaField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType,
    isPassword: Boolean = false,
) {
    // PasswordVisualTransformation only masks what is displayed, and value still holds the plain
    // text. The keyboard type is a hint to the input method and does not restrict which characters
    // can be entered.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = MiaColors.gold,
            focusedBorderColor = MiaColors.gold,
            focusedLabelColor = MiaColors.goldDeep,
        ),
    )
}

@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, state: AuthUiState, onSend: () -> Unit) {
    Column {
        MiaField(value, onChange, "验证码", KeyboardType.Number)
        // Sending is enabled only when countdown is exactly 0. For example, with countdown 42 the
        // button is disabled, grey, and reads "42s 后重发". Once the view model brings it back to 0,
        // the button becomes enabled again with the gold "获取验证码" label.
        TextButton(onClick = onSend, enabled = state.countdown == 0) {
            Text(
                text = if (state.countdown > 0) "${state.countdown}s 后重发" else "获取验证码",
                color = if (state.countdown > 0) MiaColors.ink4 else MiaColors.goldDeep,
                fontSize = 13.sp,
            )
        }
    }
}
