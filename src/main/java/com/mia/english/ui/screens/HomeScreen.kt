package com.mia.english.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.data.model.PlanItemDto
import com.mia.english.di.Locator
import com.mia.english.ui.components.CompanionHub
import com.mia.english.ui.components.CompanionOnboarding
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.HomeCompanionStage
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.Metric
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.components.TaskProgress
import com.mia.english.ui.navigation.Routes
import com.mia.english.ui.theme.MiaColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 首页：问候、陪伴卡片、今日统计与计划、卡点、下一课，以及各子页面入口。 */
@Composable
fun HomeScreen(onNavigate: (route: String) -> Unit) {
    val vm: HomeViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            HomeViewModel(Locator.container().doudouRepository, Locator.container().authRepository) as T
    })
    val ui by vm.state.collectAsState()
    val store = remember { Locator.container().companionStore }
    val companionName by store.companionNameFlow.collectAsState(null)
    val childName by store.childNameFlow.collectAsState(null)
    var renaming by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("你好，${ui.name}", if (ui.loggedIn) "今天也来开口说英语吧" else "登录后保存你的学习记录", "首页")
        ErrorBar(ui.error) { vm.refresh() }

        HomeCompanionStage(
            companionName = companionName,
            childName = childName,
            weakNames = ui.weakNames,
            dueReviews = ui.stats?.dueReviews ?: 0,
            nextUnit = ui.nextUnit,
            onRename = { renaming = true },
            onTapTalk = {
                scope.launch {
                    CompanionHub.onSpeaking()
                    delay(1600)
                    CompanionHub.onSpeechDone()
                }
            },
            onStartToday = { onNavigate(routeOf(ui.plan?.items?.firstOrNull { it.done < it.target })) },
        )

        ui.stats?.let { s ->
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("今日数据", Modifier.weight(1f), color = MiaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // 401/404 时统计不可用，只显示空白示意。
                        if (ui.isMock) Pill("示意数据，登录后更新")
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        Metric("学习", "${s.todayMinutes}", "分钟")
                        Metric("练习", "${s.todayEvents}", "次")
                        Metric("待复习", "${s.dueReviews}", "题", accent = MiaColors.warningText)
                        Metric("已掌握", "${s.graduated}", "题", accent = MiaColors.successText)
                    }
                    s.tasks.forEach { TaskProgress(it.title, it.done, it.target, it.unit) }
                }
            }
        }

        ui.plan?.let { p ->
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("今日计划 ${p.itemsDone}/${p.itemsTotal} · 约 ${p.targetMinutes} 分钟",
                        color = MiaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (p.items.isEmpty()) Text("今天没有安排，自由练习吧", color = MiaColors.ink4, fontSize = 13.sp)
                    p.items.forEach { TaskProgress(PlanKindCn.of(it.kind), it.done, it.target, "项") }
                }
            }
        }

        if (ui.weakNames.isNotEmpty() || ui.nextUnit != null) {
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (ui.weakNames.isNotEmpty()) {
                        Text("卡点", color = MiaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            ui.weakNames.forEach { Pill(it, color = MiaColors.errorText) }
                        }
                    }
                    ui.nextUnit?.let { Text("下一课：第 $it 单元", color = MiaColors.ink2, fontSize = 13.sp) }
                }
            }
        }

        Text("更多", color = MiaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        val entries = listOf(
            Entry("复习中心", "🔁", ui.loggedIn) { onNavigate(Routes.REVIEW_CENTER) },
            Entry("素材库", "📚", ui.loggedIn) { onNavigate(Routes.LIBRARY) },
            Entry("我的词", "📝", ui.loggedIn) { onNavigate(Routes.MY_WORDS) },
            Entry("教材同步", "📖", ui.loggedIn) { onNavigate(Routes.TEXTBOOK_SYNC) },
            Entry("学习者卡", "🎒", ui.loggedIn) { onNavigate(Routes.LEARNER_CARD) },
            Entry("家长周报", "📊", ui.loggedIn) { onNavigate(Routes.WEEKLY_REPORT) },
        )
        entries.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { EntryTile(it, Modifier.weight(1f)) }
            }
        }
        Spacer(Modifier.height(96.dp))
    }

    if (renaming) {
        CompanionOnboarding(store = store, onDone = { _, _ -> renaming = false }, onDismiss = { renaming = false })
    }
}

@Composable
private fun EntryTile(e: Entry, modifier: Modifier) {
    Surface(
        modifier = modifier.clickable(enabled = e.enabled, onClick = e.action),
        shape = RoundedCornerShape(14.dp),
        color = if (e.enabled) MiaColors.card else MiaColors.creamBottom,
        border = BorderStroke(1.dp, MiaColors.line),
    ) {
        Column(Modifier.padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(e.emoji, fontSize = 20.sp)
            Text(e.title, color = if (e.enabled) MiaColors.ink2 else MiaColors.ink4, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Where "开始今天的学习" leads: the first unfinished plan item, else the learn tab. */
private fun routeOf(item: PlanItemDto?): String = when {
    item == null -> Routes.LEARN
    item.kind == "review" -> Routes.REVIEW_CENTER
    item.kind == "weak_practice" -> Routes.KNOWLEDGE_GRAPH
    item.unitId != null -> Routes.shadowFor(item.unitId)
    else -> Routes.LEARN
}
