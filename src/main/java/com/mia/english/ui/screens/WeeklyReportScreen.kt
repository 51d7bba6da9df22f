package com.mia.english.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.data.model.WeeklyScriptDto
import com.mia.english.di.Locator
import com.mia.english.ui.components.EmptyHint
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.Metric
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.theme.MiaColors

/** 学习周报：本周事实 + 对孩子说 / 给家长的话术。 */
@Composable
fun WeeklyReportScreen(onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val vm: WeeklyReportViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            WeeklyReportViewModel(Locator.container().doudouRepository) as T
    })
    val ui by vm.state.collectAsState()
    val data = ui.data

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("学习周报", ui.rangeText ?: "本周", "周报", onBack = onBack)
        ErrorBar(ui.error) { vm.load() }

        when {
            // A failed reload keeps the last report on screen; only a first failure shows this card.
            data == null && ui.loadFailed -> MiaCard(Modifier.fillMaxWidth()) {
                Text("周报读取失败，点上方「重试」重新加载。", Modifier.padding(18.dp), color = MiaColors.ink3, fontSize = 12.5.sp)
            }
            data == null -> if (ui.loading) Text("读取周报…", color = MiaColors.ink4, fontSize = 12.5.sp)
            !ui.enabled -> EmptyHint(data.noteCn ?: "周报暂未开启")
            else -> {
                Text("${data.child.name.ifBlank { "宝贝" }} 的这一周", color = MiaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                if (ui.emptyWeek) {
                    EmptyHint("本周还没有学习记录，和 Mia 一起开始吧")
                } else MiaCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        Metric("学习天数", "${data.facts.activeDays}", "天")
                        Metric("学习时长", "${data.facts.minutes}", "分钟")
                        Metric("完成练习", "${data.facts.tasks}", "次")
                        Metric("本周收获", "${data.facts.growthGained}", data.facts.growthUnitCn)
                    }
                }
                Scripts("对孩子说", listOf(data.scripts.opening, data.scripts.reflection).filter { it.textCn.isNotBlank() })
                Scripts("给家长", data.scripts.forParent)
            }
        }
        Box(Modifier.height(90.dp))
    }
}

@Composable
private fun Scripts(title: String, scripts: List<WeeklyScriptDto>) {
    if (scripts.isEmpty()) return
    MiaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            scripts.forEach { s ->
                if (s.categoryCn.isNotBlank()) Text(s.categoryCn, color = MiaColors.goldDeep, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(s.textCn, color = MiaColors.ink2, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
    }
}
