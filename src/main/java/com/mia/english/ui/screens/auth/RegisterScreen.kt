/*
 * Shows a scrollable sign-up form and sends its four entered values to the auth view model when
 * the main button is pressed. The fields live in local Compose state, while the view model's state
 * sets the button label, whether the button is enabled, and any error text. When that state
 * reports success, the navigation callback runs.
 */
package com.mia.english.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.mia.english.R
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.theme.MiaColors

@Composable
fun RegisterScreen(
    factory: AuthViewModelFactory,
    onRegisterSuccess: () -> Unit,
    onGoLogin: () -> Unit,
    prefillInviteCode: String? = null
) {
    // viewModel(factory) returns the instance held by the current ViewModelStoreOwner, so the same
    // view model survives recomposition and configuration changes; the factory is used only when
    // no instance exists yet.
    val vm: AuthViewModel = viewModel(factory = factory)
    val state by vm.state.collectAsState()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    // remember has no key here, so prefillInviteCode is read only on first composition and a null
    // value becomes an empty field; later changes to the parameter do not reach the field.
    var invite by remember { mutableStateOf(prefillInviteCode ?: "") }

    // Keying on state.success makes the callback run each time success becomes true rather than on
    // every recomposition; it also runs on entry if success is already true.
    LaunchedEffect(state.success) { if (state.success) onRegisterSuccess() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(60.dp))
        Text("注册 Mia", color = MiaColors.ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("30 秒创建账号，开启 AI 英语陪练", color = MiaColors.ink4, fontSize = 13.sp)

        MiaField(name, { name = it }, "昵称 / 姓名", KeyboardType.Text)
        MiaField(phone, { phone = it }, "手机号", KeyboardType.Phone)
        MiaField(pwd, { pwd = it }, "密码", KeyboardType.Password, true)
        MiaField(invite, { invite = it }, "邀请码（选填）", KeyboardType.Text)

        state.error?.let { Text(it, color = MiaColors.errorText, fontSize = 12.sp) }

        // While state.loading is true the button is disabled, so repeated taps cannot call
        // register again; the invite value is passed as typed, even when empty.
        MiaPrimaryButton(
            text = if (state.loading) "注册中…" else "注册并登录",
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth()
        ) { vm.register(name, phone, pwd, invite) }

        TextButton(onClick = onGoLogin) {
            Text(stringResource(R.string.action_go_login), color = MiaColors.goldDeep, fontSize = 13.sp)
        }
    }
}
