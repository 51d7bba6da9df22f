/*
 * Renders the learning-plan screen from one state object held by a LearnerCardViewModel, which is
 * built from the container's doudouRepository. The state picks one of three bodies: a load-failure
 * notice, a first-time setup form, or the learner card with its progress anchor and next-unit
 * preview. User actions in the setup form call the view model's select and save methods, and the
 * error bar's retry calls load. The view model publishes the results back through its state flow,
 * and the screen recomposes from that. A blocking overlay covers only the first load, before any
 * card exists.
 */
package com.mia.english.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.mia.english.ui.components.Blocking
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.theme.MiaColors

/** 学习规划页：首次设置选择版本、年级、册次；已设置时显示学情卡、进度锚点与下一单元预习。 */
@Composable
fun LearnerCardScreen(onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    // The factory passes the repository into the view model's constructor. viewModel() keeps one
    // instance per owner, so create runs only when that owner has none yet. The unchecked cast
    // holds because this factory is only ever asked for LearnerCardViewModel.
    val vm: LearnerCardViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return LearnerCardViewModel(Locator.container().doudouRepository) as T
        }
    })
    // Every section below reads this one snapshot, so a single emission from the view model
    // updates the whole screen together.
    val state by vm.state.collectAsState()

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader(
            title = "学习规划",
            subtitle = "年级 · 册次 · 学习阶段 · 进度锚点",
            tag = "P0",
            onBack = onBack,
        )
        // The retry callback here calls vm.load(), which is the 「重试」 the failure card below points
        // the user to.
        ErrorBar(state.error) { vm.load() }

        // The branches are checked in order, so a failed load wins over setup, and setup wins over
        // the card. If none match, for example while the first load runs or when the card exists
        // but ready is false, only the header, error bar and spacer are shown.
        if (state.loadFailed) {
            // 读取失败时提示重试
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "学习卡读取失败，点上方「重试」重新加载。",
                        color = MiaColors.ink3, fontSize = 12.5.sp,
                    )
                }
            }
        } else if (state.needSetup) {
            SetupSection(vm, state)
        } else if (state.card?.ready == true) {
            CardSection(vm, state)
        }

        Spacer(Modifier.height(24.dp))
    }

    // The overlay shows only while loading, with no card yet and no failure. A reload after a card
    // exists therefore leaves the card visible, and a failed load drops the overlay so the failure
    // card and retry can be reached.
    Blocking(
        show = state.loading && state.card == null && !state.loadFailed,
        text = "读取学情卡…",
    )
}

/** 首次设置：选版本→年级→册次→保存。 */
@Composable
private fun SetupSection(vm: LearnerCardViewModel, state: LearnerCardUiState) {
    MiaCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "首次设置",
                color = MiaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
            )
            Text(
                "选好版本、年级、册次后，就能对标教材进度，生成你的学情卡。",
                color = MiaColors.ink3, fontSize = 12.5.sp,
            )
            SectionLabel("1 · 选择教材版本")
            // With no editions, the step-1 label still shows but offers no chips.
            if (state.editions.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (ed in state.editions) {
                        ChoiceChip(
                            label = ed.name,
                            active = state.selectedEdition == ed.key,
                            onClick = { vm.selectEdition(ed.key) },
                        )
                    }
                }
            }
            // Grades come from the selected edition, so with no edition selected, or one with no
            // grades, the whole step-2 block is hidden, label included.
            val grades = state.currentEdition?.grades.orEmpty()
            if (grades.isNotEmpty()) {
                SectionLabel("2 · 选择年级")
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (g in grades) {
                        ChoiceChip(
                            label = g,
                            active = state.selectedGrade == g,
                            small = true,
                            onClick = { vm.selectGrade(g) },
                        )
                    }
                }
            }
            SectionLabel("3 · 选择册次")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two terms are fixed strings rather than edition data, and a chip is active
                // when its text equals selectedTerm exactly.
                for (t in listOf("上册", "下册")) {
                    ChoiceChip(
                        label = t,
                        active = state.selectedTerm == t,
                        small = true,
                        onClick = { vm.selectTerm(t) },
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            // Whether the button is enabled depends only on saving, so a save already in progress
            // cannot be started again from this button.
            MiaPrimaryButton(
                text = if (state.saving) "保存中…" else "生成学情卡",
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving,
                onClick = { vm.save() },
            )
        }
    }
    // 版权提示
    CopyrightNotice()
}

/** 已有学习卡：资料 + 当前阶段 + 锚点 + 下一单元预习。 */
@Composable
private fun CardSection(vm: LearnerCardViewModel, state: LearnerCardUiState) {
    // The caller only checked card?.ready, so the nested card can still be null here. In that case
    // the profile card is skipped, while the anchor and preview cards below still render.
    val learner = state.card
    val card = learner?.card
    if (learner != null && card != null) {
        MiaCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "我的学情卡",
                        Modifier.weight(1f),
                        color = MiaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    // A blank stage shows no pill, though the stage line below may still appear
                    // when weekNo is set.
                    if (learner.stage.isNotBlank()) Pill(StageCn.of(learner.stage))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    InfoCell("年级", card.grade)
                    InfoCell("册次", card.term)
                    InfoCell("版本", EditionShort.of(card.editionKey))
                }
                // The line appears when either value exists. For example, stage S, weekNo 5 and
                // stageSource "manual" give "当前阶段：" plus StageCn.of(S), then "（第 5 教学周）" and " ·
                // 后台校准". With no weekNo, the bracketed week part is left out.
                if (learner.stage.isNotBlank() || learner.weekNo != null) {
                    val text = buildString {
                        append("当前阶段：").append(StageCn.of(learner.stage))
                        learner.weekNo?.let { append("（第 ").append(it).append(" 教学周）") }
                        if (card.stageSource == "manual") append(" · 后台校准")
                    }
                    Text(text, color = MiaColors.ink3, fontSize = 12.5.sp)
                }
            }
        }
    }

    // 进度锚点：正在学的单元与知识点映射
    val anchor = state.anchor
    // A null anchor hides the whole progress card. A non-null anchor that is not ready, or that
    // has no unit, shows its notice, or the default text when the notice is null.
    if (anchor != null) {
        MiaCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "当前进度",
                    color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                val unit = anchor.anchor
                if (anchor.ready && unit != null) {
                    Text(
                        "正在学第 ${unit.unitNo} 单元",
                        color = MiaColors.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // The unit id pill and the node-id line are each optional, so a ready anchor
                    // may show only the unit number.
                    if (!unit.doudouUnitId.isNullOrBlank()) {
                        Pill(unit.doudouUnitId)
                    }
                    // Node ids are joined with " / ", so ids a, b and c read "知识点映射：a / b / c".
                    if (!unit.nodeIds.isNullOrEmpty()) {
                        Text(
                            "知识点映射：" + unit.nodeIds.joinToString(" / "),
                            color = MiaColors.ink4, fontSize = 11.5.sp,
                        )
                    }
                } else {
                    Text(
                        anchor.notice ?: "尚未设置进度锚点。",
                        color = MiaColors.ink4, fontSize = 12.5.sp,
                    )
                }
            }
        }
    }

    // 下一单元预习
    val preview = state.preview
    if (preview != null) {
        MiaCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "下一单元预习",
                    color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                // A ready preview with an empty unit list falls through to the notice text, the
                // same as a preview that is not ready.
                if (preview.ready && preview.units.isNotEmpty()) {
                    // Each unit gets one row, with its number taking the remaining width through
                    // weight(1f) and its topic text aligned at the end.
                    for (u in preview.units) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "第 ${u.unitNo} 单元",
                                Modifier.weight(1f),
                                color = MiaColors.ink2, fontSize = 12.5.sp,
                            )
                            Text(
                                TopicCn.of(u.topic),
                                color = MiaColors.ink4, fontSize = 11.sp,
                            )
                        }
                    }
                } else {
                    Text(
                        preview.notice ?: "进度锚点就位后，这里会显示下一单元的预习考点。",
                        color = MiaColors.ink4, fontSize = 12.5.sp,
                    )
                }
            }
        }
    }

    // 版权提示
    CopyrightNotice()
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = MiaColors.ink3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ChoiceChip(label: String, active: Boolean, small: Boolean = false, onClick: () -> Unit) {
    // An active chip gets a gold background at 16% alpha, a deep-gold label and extra-bold weight.
    // An inactive chip uses the plain card colour and the ink3 label colour.
    val bg = if (active) MiaColors.gold.copy(alpha = 0.16f) else MiaColors.card
    // The background and the click are applied before the padding, so the tinted shape and the tap
    // area both include the padded space around the label.
    Box(
        Modifier.background(bg, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = if (small) 12.dp else 14.dp, vertical = if (small) 6.dp else 8.dp),
    ) {
        Text(
            label,
            color = if (active) MiaColors.goldDeep else MiaColors.ink3,
            fontSize = if (small) 12.sp else 12.5.sp,
            fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun InfoCell(label: String, value: String) {
    // The label sits above the value, and the values come from the card's own fields, with the
    // edition key shortened through EditionShort.of.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = MiaColors.ink4, fontSize = 10.sp)
        Text(value, color = MiaColors.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun CopyrightNotice() {
    // Both the setup body and the card body end with this notice, but the load-failure branch does
    // not show it.
    MiaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "关于教材内容的提示",
                color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "本页的进度锚点、知识点映射、预习考点等内容，仅供学习参考；幼小衔接课程为独立课程大纲，" +
                    "非教材原文或图片的逐字复刻，版权归原出版社所有。",
                color = MiaColors.ink3, fontSize = 12.sp,
            )
        }
    }
}
