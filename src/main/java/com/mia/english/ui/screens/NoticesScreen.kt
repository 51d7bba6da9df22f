package com.mia.english.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.mia.english.ui.components.EmptyHint
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.components.StatusDotPending
import com.mia.english.ui.theme.MiaColors

/** 消息通知：列表与未读数；点一条标为已读，或全部已读。 */
@Composable
fun NoticesScreen(back: () -> Unit, modifier: Modifier = Modifier) {
    val vm: NoticesViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            NoticesViewModel(Locator.container().doudouRepository) as T
    })
    val ui by vm.state.collectAsState()

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("消息通知", "未读 ${ui.unread} 条", onBack = back)
        ErrorBar(ui.error) { vm.load() }
        if (ui.unread > 0) {
            Text("全部标为已读", Modifier.align(Alignment.End).clickable { vm.markAllRead() },
                color = MiaColors.goldDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (ui.list.isEmpty() && !ui.loading) {
            EmptyHint("暂时没有通知")
        } else ui.list.forEach { n ->
            MiaCard(Modifier.fillMaxWidth().clickable { vm.markRead(n.id) }) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (n.isRead == 0) { StatusDotPending(7); Spacer(Modifier.width(6.dp)) }
                        Text(n.title, Modifier.weight(1f), color = MiaColors.ink, fontSize = 14.sp,
                            fontWeight = if (n.isRead == 0) FontWeight.Bold else FontWeight.Normal)
                        Pill(noticeTypeCn(n.type))
                    }
                    Text(n.content, Modifier.padding(top = 6.dp), color = MiaColors.ink3, fontSize = 12.5.sp, lineHeight = 19.sp)
                    n.createdAt?.let { Text(it, Modifier.padding(top = 6.dp), color = MiaColors.ink4, fontSize = 10.5.sp) }
                }
            }
        }
        Box(Modifier.height(90.dp))
    }
}

private fun noticeTypeCn(type: String) = when (type) {
    "system" -> "系统"
    "study" -> "学习"
    "activity" -> "活动"
    else -> type
}
