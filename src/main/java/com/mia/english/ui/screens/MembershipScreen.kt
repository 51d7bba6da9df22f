package com.mia.english.ui.screens

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.di.Locator
import com.mia.english.ui.components.Blocking
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.theme.MiaColors

/** 会员·支付·分销：套餐、状态、计费周期，开通后打开收银台；合伙人可取邀请码。 */
@Composable
fun MembershipScreen(back: () -> Unit, modifier: Modifier = Modifier) {
    val vm: MembershipViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MembershipViewModel(Locator.container().doudouRepository, Locator.container().authRepository) as T
    })
    val ui by vm.state.collectAsState()
    val ctx = LocalContext.current
    // A payUrl that comes back opens the cashier page in the browser once.
    LaunchedEffect(ui.payUrl) {
        val url = ui.payUrl ?: return@LaunchedEffect
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        vm.clearPayUrl()
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("会员中心", "套餐 · 支付 · 邀请", onBack = back)
        ErrorBar(ui.error) { vm.load() }
        MiaCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val st = ui.status
                Text(if (st == null) "登录后查看会员状态" else st.planName.ifBlank { "未开通" },
                    color = MiaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                if (st != null) Text(
                    if (st.memberActive) "有效期至 ${st.memberExpireAt ?: "—"} · 额度 ${st.tokenQuota}" else "开通会员，解锁更多陪练",
                    color = MiaColors.ink4, fontSize = 12.sp,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("month" to "按月", "year" to "按年").forEach { (key, label) ->
                val active = ui.cycle == key
                Surface(Modifier.clickable { vm.setCycle(key) }, shape = RoundedCornerShape(12.dp),
                    color = if (active) MiaColors.gold else MiaColors.creamBottom,
                    border = if (active) null else BorderStroke(1.dp, MiaColors.line)) {
                    Text(label, Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        color = if (active) MiaColors.card else MiaColors.ink3, fontSize = 12.sp)
                }
            }
        }
        ui.plans.forEach { p ->
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.name, Modifier.weight(1f), color = MiaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("¥${"%.0f".format(p.price)} / 月", color = MiaColors.goldDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    p.tagline?.let { Text(it, color = MiaColors.ink3, fontSize = 12.sp) }
                    if (p.features.isNotEmpty()) Text(p.features.joinToString(" · "), color = MiaColors.ink4, fontSize = 11.sp)
                    MiaPrimaryButton("开通${p.name}", Modifier.fillMaxWidth(), enabled = !ui.paying) { vm.activate(p.key) }
                }
            }
        }
        ui.notice?.let { Text(it, color = MiaColors.successText, fontSize = 12.sp) }
        MiaCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("邀请好友", Modifier.weight(1f), color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("获取邀请码", Modifier.clickable { vm.loadInvite() }, color = MiaColors.goldDeep, fontSize = 12.sp)
                }
                ui.inviteCode?.let { Text("我的邀请码 $it", color = MiaColors.ink, fontSize = 14.sp) }
                ui.inviteUrl?.let { Text(it, color = MiaColors.ink4, fontSize = 11.sp) }
                ui.inviteError?.let { Text(it, color = MiaColors.errorText, fontSize = 12.sp) }
            }
        }
        Box(Modifier.height(90.dp))
    }
    Blocking(ui.paying, "正在创建订单…")
}
