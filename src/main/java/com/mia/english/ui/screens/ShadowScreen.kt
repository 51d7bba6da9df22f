package com.mia.english.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.di.Locator
import com.mia.english.ui.components.Blocking
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaMood
import com.mia.english.ui.components.MiaSay
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.theme.MiaColors

/** 影子跟读：选单元 → 逐句听原句 → 按住跟读 → 识别文本 + Mia 流式点评。 */
@Composable
fun ShadowScreen(onBack: (() -> Unit)? = null, unitId: String? = null, modifier: Modifier = Modifier) {
    val vm: ShadowViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ShadowViewModel(
            Locator.container().doudouRepository, Locator.newRecorder(), Locator.newTts(), unitId,
        ) as T
    })
    val s by vm.state.collectAsState()
    val ctx = LocalContext.current
    // Granting starts nothing; the next hold passes the permission check and records.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    Box(modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PageHeader("影子跟读", s.unit?.title?.let { "$it · 第 ${s.progress} 句" }, "跟读", onBack)
            ErrorBar(s.error)

            // 单元选择
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(s.units, key = { it.unitId }) { u ->
                    val active = u.unitId == s.unit?.unitId
                    Text(
                        u.title,
                        Modifier.background(if (active) MiaColors.gold.copy(alpha = 0.16f) else MiaColors.card, RoundedCornerShape(10.dp))
                            .clickable { vm.openUnit(u.unitId) }.padding(horizontal = 14.dp, vertical = 7.dp),
                        fontSize = 13.sp,
                        fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Normal,
                        color = if (active) MiaColors.goldDeep else MiaColors.ink3,
                    )
                }
            }

            s.sentence?.let { sen ->
                MiaCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(s.progress, Modifier.weight(1f), fontSize = 12.sp, color = MiaColors.goldDeep, fontWeight = FontWeight.Bold)
                            when (s.ttsSource) {
                                "server" -> Pill("服务端朗读")
                                "system" -> Pill("系统朗读")
                            }
                        }
                        Text(sen.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = MiaColors.ink)
                        if (sen.meaningCn.isNotBlank()) Text(sen.meaningCn, fontSize = 13.sp, color = MiaColors.ink3)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = vm::prev, enabled = s.index > 0) { Text("‹ 上一句") }
                            TextButton(onClick = vm::playOriginal, modifier = Modifier.weight(1f)) {
                                Text(if (s.playing) "■ 停止" else "▶ 听原句")
                            }
                            TextButton(onClick = vm::next, enabled = s.index < (s.unit?.sentences?.size ?: 0) - 1) { Text("下一句 ›") }
                        }
                    }
                }

                // 按住跟读
                Box(
                    Modifier.fillMaxWidth().height(52.dp)
                        .pointerInput(ctx) {
                            detectTapGestures(onPress = {
                                if (vm.state.value.busy) return@detectTapGestures
                                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    ask.launch(Manifest.permission.RECORD_AUDIO)
                                } else if (vm.startRecording().isSuccess) {
                                    tryAwaitRelease()
                                    vm.stopAndEvaluate()
                                }
                            })
                        }
                        .background(if (s.recording) MiaColors.gold.copy(alpha = 0.28f) else MiaColors.card, RoundedCornerShape(26.dp))
                        .border(1.5.dp, if (s.busy) MiaColors.ink4 else MiaColors.ink, RoundedCornerShape(26.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        when { s.recording -> "松开结束"; s.busy -> "识别中…"; else -> "按住跟读" },
                        fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = MiaColors.ink,
                    )
                }
            }

            s.asrText?.let { said ->
                MiaCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("我听到你读的是", fontSize = 11.sp, color = MiaColors.ink4)
                        Text(said, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MiaColors.ink)
                    }
                }
            }
            if (s.streaming || s.feedback.isNotBlank()) {
                MiaSay(s.feedback.ifBlank { "让我想想…" }, if (s.streaming) MiaMood.THINKING else MiaMood.ENCOURAGE)
            }
            Box(Modifier.height(90.dp))
        }
        Blocking(s.loading, "读取单元…")
    }
}
