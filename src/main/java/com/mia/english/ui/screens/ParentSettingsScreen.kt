package com.mia.english.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.di.Locator
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.theme.MiaColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 家长中心：每日时长与使用权限，编辑后保存到服务端。 */
@Composable
fun ParentSettingsScreen(back: () -> Unit, modifier: Modifier = Modifier) {
    val vm: ParentSettingsViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ParentSettingsViewModel(Locator.container().doudouRepository) as T
    })
    val ui by vm.state.collectAsState()
    val s = ui.settings

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("家长中心", "使用时长 · 权限", onBack = back)
        // No retry here: reloading would drop the edits a failed save keeps.
        ErrorBar(ui.error)
        MiaCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("每日学习时长", Modifier.weight(1f), color = MiaColors.ink, fontSize = 14.sp)
                    StepButton("－") { vm.update { it.copy(dailyLimitMinutes = (it.dailyLimitMinutes - 10).coerceAtLeast(10)) } }
                    Text("${s.dailyLimitMinutes} 分钟", Modifier.padding(horizontal = 10.dp),
                        color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    StepButton("＋") { vm.update { it.copy(dailyLimitMinutes = it.dailyLimitMinutes + 10) } }
                }
                SettingSwitch("晚上 9 点后可使用", s.allowAfter21) { on -> vm.update { it.copy(allowAfter21 = on) } }
                SettingSwitch("允许和 Mia 自由对话", s.allowAiChat) { on -> vm.update { it.copy(allowAiChat = on) } }
                SettingSwitch("允许孩子自行付费", s.allowPay) { on -> vm.update { it.copy(allowPay = on) } }
            }
        }
        s.updatedAt?.let {
            Text("上次保存：${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it))}", color = MiaColors.ink4, fontSize = 11.sp)
        }
        if (ui.saved) Text("已保存", color = MiaColors.successText, fontSize = 12.sp)
        MiaPrimaryButton(if (ui.loading) "处理中…" else "保存设置", Modifier.fillMaxWidth().height(44.dp), enabled = !ui.loading) { vm.save() }
        Box(Modifier.height(90.dp))
    }
}

@Composable
private fun StepButton(text: String, onClick: () -> Unit) = Surface(
    Modifier.clickable(onClick = onClick), shape = CircleShape,
    color = MiaColors.creamBottom, border = BorderStroke(1.dp, MiaColors.line),
) { Text(text, Modifier.padding(horizontal = 10.dp, vertical = 2.dp), color = MiaColors.ink2, fontSize = 15.sp) }

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically,
) {
    Text(label, Modifier.weight(1f), color = MiaColors.ink, fontSize = 14.sp)
    Switch(checked = checked, onCheckedChange = onToggle)
}
