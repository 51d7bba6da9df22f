/*
 * Renders the error-book screen from one state object collected from ErrorBookViewModel, and
 * switches between a review card and a filterable list. The view model is built by a local factory
 * that passes in the repository from Locator. Each user action (retry, filter, start review,
 * answer, exit, delete) is a call back into the view model, and the screen then redraws from the
 * next state. The review card appears only while the state is reviewing and has a current item.
 * Otherwise the list is shown. causeColor picks the text color for an error-cause pill.
 */
package com.mia.english.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.di.Locator
import com.mia.english.ui.components.EmptyHint
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.components.StatusDot
import com.mia.english.ui.theme.MiaColors
import com.mia.english.ui.theme.StatusDots

/** 错题档案：列表筛选 + 错题再现。 */
@Composable
fun ErrorBookScreen(onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    // A custom factory is needed because the view model takes a constructor argument. viewModel()
    // keeps the instance across recompositions, so create runs only when the owner has none yet.
    // The cast holds only because this factory is used solely for ErrorBookViewModel.
    val vm: ErrorBookViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ErrorBookViewModel(Locator.container().doudouRepository) as T
    })
    // Every new value of state recomposes the screen. All reads below go through this ui snapshot,
    // so one frame never mixes two states.
    val ui by vm.state.collectAsState()

    // The whole column scrolls as one block, so the list below is composed eagerly with forEach. A
    // long error book therefore composes every card at once.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("错题档案", "共 ${ui.total} 题 · 今日待复习 ${ui.dueCount}", "错题", onBack = onBack)
        // The retry action calls load() with no argument, so it does not pass the current
        // ui.filter along.
        ErrorBar(ui.error) { vm.load() }

        // Both conditions must hold. If reviewing is true but current is null, the list branch is
        // shown instead. The !! below is needed because a smart cast cannot narrow a property read
        // from another object.
        if (ui.reviewing && ui.current != null) {
            val cur = ui.current!!
            // 错题再现
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // cursor is zero-based. For example, cursor 0 with a queue of 5 shows "复习
                        // 1/5".
                        Text("复习 ${ui.cursor + 1}/${ui.queue.size}", Modifier.weight(1f),
                            color = MiaColors.goldDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // The cause pill appears only when errorCause is non-null. The 6dp spacer
                        // after it is always drawn.
                        cur.errorCause?.let { Pill(it.label, color = causeColor(it.code)) }
                        Spacer(Modifier.width(6.dp))
                        Pill("掌握 ${cur.mastery}%")
                    }
                    Text(cur.text, color = MiaColors.ink, fontSize = 15.sp, lineHeight = 22.sp)
                    if (cur.nodeIds.isNotEmpty())
                        Text("知识点：${cur.nodeIds.joinToString("、")}", color = MiaColors.ink4, fontSize = 10.5.sp)
                    // lastResult is drawn under the item only when the view model has set it.
                    ui.lastResult?.let { Text(it, color = MiaColors.successText, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp)) }

                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Both buttons take weight 1f, so they split the row evenly. This one
                        // reports a miss with answer(false), and the one below reports a hit with
                        // answer(true).
                        Surface(Modifier.weight(1f).clickable { vm.answer(false) },
                            shape = RoundedCornerShape(20.dp), color = MiaColors.creamBottom) {
                            Text("再想想", Modifier.padding(vertical = 4.dp), textAlign = TextAlign.Center,
                                color = MiaColors.ink3, fontSize = 14.5.sp)
                        }
                        Surface(Modifier.weight(1f).clickable { vm.answer(true) },
                            shape = RoundedCornerShape(20.dp), color = Color.White,
                            border = BorderStroke(1.5.dp, MiaColors.ink)) {
                            Text("掌握了", Modifier.padding(vertical = 4.dp), textAlign = TextAlign.Center,
                                fontWeight = FontWeight.ExtraBold, color = MiaColors.ink, fontSize = 14.5.sp)
                        }
                    }
                }
            }
            // After exitReview, this branch stays on screen until the state reports reviewing as
            // false.
            Surface(Modifier.fillMaxWidth().clickable { vm.exitReview() },
                shape = RoundedCornerShape(16.dp), color = MiaColors.creamBottom) {
                Text("退出复习", Modifier.padding(12.dp), color = MiaColors.ink4, fontSize = 12.5.sp, textAlign = TextAlign.Center)
            }
        } else {
            // 列表模式：开始复习 + 来源筛选 + 列表
            MiaPrimaryButton(
                text = if (ui.dueCount > 0) "开始复习（${ui.dueCount} 题到期）" else "开始复习",
                onClick = { vm.startReview() },
                modifier = Modifier.fillMaxWidth().height(44.dp),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The null key stands for all sources. A tap calls load(key). The highlighted chip
                // is the one whose key equals ui.filter, so the highlight follows the state, not
                // the tap.
                listOf(null to "全部", "grammar" to "语法", "vocab" to "词汇", "reading" to "阅读").forEach { (key, label) ->
                    val active = ui.filter == key
                    Surface(Modifier.clickable { vm.load(key) }, shape = RoundedCornerShape(12.dp),
                        color = if (active) MiaColors.gold else MiaColors.creamBottom,
                        border = if (active) null else BorderStroke(1.dp, MiaColors.line)) {
                        Text(label, Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (active) MiaColors.card else MiaColors.ink3,
                            fontSize = 11.5.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }

            // The hint needs both an empty list and no load in progress. While loading with no
            // items, nothing is drawn here.
            if (ui.items.isEmpty() && !ui.loading) {
                EmptyHint("还没有错题，去跟读或批改积累第一条吧")
            } else ui.items.forEach { e ->
                MiaCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Pill(e.type)
                            e.errorCause?.let { Spacer(Modifier.width(6.dp)); Pill(it.label, color = causeColor(it.code)) }
                            Box(Modifier.weight(1f))
                            // graduated is checked first and overrides mastery. Otherwise mastery
                            // below 50 shows the error dot: 49 gives error, while 50 gives
                            // pending.
                            StatusDot(
                                when {
                                    e.graduated -> StatusDots.mastered
                                    e.mastery < 50 -> StatusDots.error
                                    else -> StatusDots.pending
                                },
                            )
                            Spacer(Modifier.width(6.dp))
                            // A graduated item shows "已掌握" instead of a percentage, whatever its
                            // mastery value.
                            Text(if (e.graduated) "已掌握" else "掌握 ${e.mastery}%", color = MiaColors.ink4, fontSize = 11.sp)
                        }
                        Text(e.text, modifier = Modifier.padding(top = 8.dp), fontSize = 13.5.sp, color = MiaColors.ink2, lineHeight = 20.sp)
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("复习 ${e.reviewCount} 次 · 对 ${e.correctCount} 次", Modifier.weight(1f), color = MiaColors.ink4, fontSize = 10.5.sp)
                            // Tapping calls remove with the item's errorId straight away, with no
                            // confirmation step.
                            Text("删除", color = MiaColors.errorText, fontSize = 11.sp,
                                modifier = Modifier.clickable { vm.remove(e.errorId) })
                        }
                    }
                }
            }
        }
        // This fixed 90dp block ends the scroll content in both modes, leaving empty space below
        // the last card.
        Box(Modifier.height(90.dp))
    }
}

/**
 * The five listed cause codes map to ink3, and any other code, including an unknown one, falls
 * back to ink4.
 */
private fun causeColor(code: String) = when (code) {
    "grammar_confusion" -> MiaColors.ink3
    "vocab_confusion" -> MiaColors.ink3
    "pronunciation" -> MiaColors.ink3
    "spelling" -> MiaColors.ink3
    "memory_gap" -> MiaColors.ink3
    else -> MiaColors.ink4
}
