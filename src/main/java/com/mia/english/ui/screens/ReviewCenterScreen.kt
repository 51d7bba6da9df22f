/*
 * Renders the daily review center, where due items are reviewed in three groups: mistakes, words
 * and sentence patterns. All content comes from one state flow on ReviewCenterViewModel, and every
 * user action goes back to that view model as a call: load, start, answer, exit, speak and
 * clearToast. The screen never changes state itself. A `when` chain chooses the main card in
 * priority order: an active session, a finished session, a load failure, nothing due, then the
 * three group cards. A loading overlay and a timed toast are drawn on top of the scrolling column.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.mia.english.ui.components.EmptyHint
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.components.smallButtonShadow
import com.mia.english.ui.theme.MiaColors
import kotlinx.coroutines.delay

/**
 * 复习中心：错题 / 单词 / 句型三组到期复习的统一入口。
 */
@Composable
fun ReviewCenterScreen(
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // `viewModel` returns the existing instance for the current store owner, so this factory runs
    // only on first creation. It wires in the repository from Locator and a fresh TTS object. The
    // unchecked cast holds only because this factory is only ever asked for ReviewCenterViewModel.
    val vm: ReviewCenterViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ReviewCenterViewModel(Locator.container().doudouRepository, Locator.newTts()) as T
        },
    )
    // Each new state emission recomposes the whole screen. Every branch below reads this single
    // snapshot.
    val state by vm.state.collectAsState()
    // Short alias for the theme colors, used throughout the function.
    val c = MiaColors

    // A Box is used so the loading overlay and the toast can stack above the scrolling column
    // instead of taking space in it.
    Box(modifier = modifier.fillMaxSize()) {
        // The padding comes after verticalScroll, so it belongs to the scrolled content. The 12.dp
        // spacing also separates the two children that ReviewingCard emits.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The subtitle checks the same priority as the body: a running session shows progress
            // even if a failure flag is also set. Otherwise the due counts are shown as the view
            // model reports them.
            PageHeader(
                title = "复习中心",
                subtitle = when {
                    state.reviewing -> "正在复习 ${state.progressText}"
                    state.loadFailed -> "读取失败"
                    else -> "今日待复习 ${state.totalDue} 项（错题 ${state.errorCount} · 单词 ${state.wordCount} · 句型 ${state.sentenceCount}）"
                },
                tag = "每日复盘",
                onBack = onBack,
            )

            // ErrorBar receives the current error, and its retry button calls load again.
            ErrorBar(state.error, onRetry = vm::load)

            // The order of these branches decides the result. A finished session shows its tally
            // even when all counts are now zero. loadFailed is tested before allEmpty, so a failed
            // read is never shown as "nothing due today".
            when {
                // The callbacks are passed as method references, so ReviewingCard stays stateless
                // and all session logic stays in the view model.
                state.reviewing -> ReviewingCard(state, onAnswer = vm::answer, onExit = vm::exit, onSpeak = vm::speak)

                // The finished card reports correctCount and wrongCount for the round just ended.
                state.finished -> {
                    // 复习完成
                    MiaCard(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(
                                "本轮完成 🎉",
                                color = c.ink,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Text(
                                "答对 ${state.correctCount} 项 · 答错 ${state.wrongCount} 项",
                                color = c.ink2,
                                fontSize = 13.sp,
                            )
                            Text(
                                "答错的会按间隔阶梯重新排进来，不用着急。",
                                color = c.ink4,
                                fontSize = 12.sp,
                            )
                            // This uses the same exit call as "结束本轮". exit is therefore expected
                            // to clear both the reviewing and the finished state, so the group
                            // cards come back.
                            MiaPrimaryButton(
                                "回到复习中心",
                                Modifier.fillMaxWidth(),
                                onClick = vm::exit,
                            )
                        }
                    }
                }

                // The hint text mentions pulling down, but the only wired action is the button,
                // which calls load.
                state.loadFailed -> {
                    MiaCard(Modifier.fillMaxWidth()) {
                        EmptyHint(
                            text = "读取失败，下拉重试",
                            action = "重试",
                            onAction = vm::load,
                        )
                    }
                }

                // Reached only when not reviewing, not finished and not failed. Refreshing calls
                // load.
                state.allEmpty -> {
                    MiaCard(Modifier.fillMaxWidth()) {
                        EmptyHint(
                            "今天没有到期的复习，休息一下也是学习的一部分",
                            "刷新",
                            onAction = vm::load,
                        )
                    }
                }

                else -> {
                    // 复习中心本体（三组分类 + 开始复习 + 排期说明）
                    GroupCard(
                        title = "错题复习",
                        desc = "做错的题，按间隔重新出现",
                        count = state.errorCount,
                        actionText = "开始复习错题",
                        summaryDue = null,
                        onClick = { vm.start(ReviewGroup.ERROR) },
                    )
                    // The total is added to the description only when positive, so a zero or
                    // missing total shows the plain text. summaryDue lets the card flag that more
                    // items are due on the server than were loaded.
                    GroupCard(
                        title = "单词复习",
                        desc = if (state.wordTotal > 0) "我的词里到期的词（共 ${state.wordTotal} 个）" else "我的词里到期的词",
                        count = state.wordCount,
                        actionText = "开始复习单词",
                        summaryDue = state.wordDueFromSummary,
                        onClick = { vm.start(ReviewGroup.WORD) },
                    )
                    // Same pattern as the word card, using the sentence totals. The mistake card
                    // above passes null, so it never shows the server-side hint.
                    GroupCard(
                        title = "句型复习",
                        desc = if (state.sentenceTotal > 0) "句型本里到期的句子（共 ${state.sentenceTotal} 句）" else "句型本里到期的句子",
                        count = state.sentenceCount,
                        actionText = "开始复习句型",
                        summaryDue = state.sentenceDueFromSummary,
                        onClick = { vm.start(ReviewGroup.SENTENCE) },
                    )

                    // 怎么排的说明卡
                    MiaCard(Modifier.fillMaxWidth()) {
                        // Explains the interval ladder. The text is only display; the scheduling
                        // happens elsewhere.
                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "怎么排的",
                                color = c.ink,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // A blank ladderText means the interval parameters were not fetched. A
                            // neutral fallback is shown instead of an empty sentence after the
                            // colon.
                            Text(
                                if (state.ladderText.isBlank()) "间隔参数未取到（不影响复习）" else
                                    "答对往后推一档，答错退回前面：${state.ladderText}",
                                color = c.ink3,
                                fontSize = 12.5.sp,
                            )
                            Text(
                                "年级不同、掌握程度不同，间隔也会不同 —— 这不是排行榜，只跟昨天的你比。",
                                color = c.ink4,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }

            // Bottom space so the last card is not hidden behind the toast area when scrolled to
            // the end.
            Spacer(Modifier.height(24.dp))
        }

        // 加载中的阻塞遮罩（复习中或出错时不遮罩）
        Blocking(
            show = state.loading && !state.reviewing && state.error == null,
            text = "读取复习计划…",
        )

        // Toast 浮层，1.8 秒后自动清除
        val t = state.toast
        // The toast is read into a local val so the null check smart-casts for the Text below.
        if (t != null) {
            // The effect is keyed on the message text, so a different message cancels the pending
            // clear and starts a fresh 1800 ms. When toast becomes null, the effect leaves
            // composition and is cancelled.
            LaunchedEffect(t) {
                delay(1800)
                vm.clearToast()
            }
            // Aligned to the bottom of the outer Box. The background is applied before the inner
            // padding, so the dark rounded pill surrounds the text with 16×8 dp of space.
            Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                    .background(c.ink.copy(alpha = 0.86f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) { Text(t, color = c.card, fontSize = 12.sp) }
        }
    }
}

/**
 * 三组分类卡中的一组 + 开始复习按钮。
 * summaryDue = null 表示这组没有"服务端记录还有 N 项到期"副标。
 */
@Composable
private fun GroupCard(
    title: String,
    desc: String,
    count: Int,
    actionText: String,
    summaryDue: Int? = null,
    onClick: () -> Unit,
) {
    // Colors alias used throughout this card.
    val c = MiaColors
    MiaCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weighted Spacer takes all the free width, pushing the count to the right edge of
            // the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                Text(
                    "$count 项",
                    color = c.ink2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(desc, color = c.ink4, fontSize = 12.sp)
            // 服务端到期数多于本轮加载数时的副标
            if (summaryDue != null && summaryDue > count) {
                // Shown only when the server reports more due items than were loaded. For example,
                // summaryDue 30 and count 20 shows the line; 20 and 20, or null, hides it.
                Text(
                    "服务端记录还有 $summaryDue 项到期，本轮先加载 $count 项",
                    color = c.ink4,
                    fontSize = 11.5.sp,
                )
            }
            // With zero items the start button is replaced by a note. This card therefore never
            // calls start for an empty group.
            if (count == 0) {
                Text("这一组今天没有到期的", color = c.ink4, fontSize = 12.sp)
            } else {
                MiaPrimaryButton(
                    actionText,
                    Modifier.fillMaxWidth(),
                    onClick = onClick,
                )
            }
        }
    }
}

/**
 * 复习进行中的卡片：当前条目 + 作答按钮，下方是结束本轮按钮。
 */
@Composable
private fun ReviewingCard(
    s: ReviewCenterUiState,
    onAnswer: (Boolean) -> Unit,
    onExit: () -> Unit,
    onSpeak: (String) -> Unit,
) {
    // Colors alias used throughout this card.
    val c = MiaColors
    // current may be null, for example when the queue is empty. In that case only the header, the
    // answer buttons and the hints render.
    val item = s.current
    // activeGroup picks which layout is used below. A null group falls through to the plain-title
    // layout.
    val group = s.activeGroup

    MiaCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // cursor is zero-based, so it is shown plus one. With cursor 0 and a queue of 5
                // the header reads "第 1 / 5 项". A null group shows an empty label.
                Text(
                    "${group?.label ?: ""} 第 ${s.cursor + 1} / ${s.queue.size} 项",
                    color = c.goldDeep,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                // 来源标签
                item?.unitId?.let {
                    // The source tag is shown only when the item carries a unitId.
                    Pill(text = it)
                }
            }

            // Everything inside depends on the item. The answer row further down is still shown
            // and clickable without one.
            if (item != null) {
                // Sentences and words get their own layouts. Any other group, including mistakes,
                // shows only the title.
                if (group == ReviewGroup.SENTENCE) {
                    // 句型：英文 + TTS + 中文 + ID 兜底
                    Text(
                        item.title,
                        color = c.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 24.sp,
                    )
                    // An item whose title equals its id is treated as a failed lookup, where the
                    // title fell back to the raw id. The note explains why no original text is
                    // shown.
                    if (item.title == item.id) {
                        Text(
                            "这个条目在句库里查不到原文，只能按 ID 复习",
                            color = c.ink4,
                            fontSize = 11.5.sp,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (!item.phonetic.isNullOrBlank()) {
                            Text(item.phonetic, color = c.ink4, fontSize = 12.sp)
                            Spacer(Modifier.width(10.dp))
                        }
                        // The icon switches to "playing" while the view model's speaking value
                        // equals this title. Tapping it sends the title text to speak.
                        Text(
                            if (s.speaking == item.title) "🔊" else "🔈",
                            modifier = Modifier
                                .clickable { onSpeak(item.title) }
                                .padding(4.dp),
                            fontSize = 16.sp,
                        )
                    }
                    // The Chinese meaning is optional and skipped when null or blank.
                    if (!item.meaningCn.isNullOrBlank()) {
                        Text(item.meaningCn, color = c.ink2, fontSize = 13.sp)
                    }
                } else if (group == ReviewGroup.WORD) {
                    // 单词：词形 + 音标 + 发音 + 义项 + ID 兜底
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Words use a larger headline than sentences. The phonetic and speaker sit
                        // on the same row.
                        Text(
                            item.title,
                            color = c.ink,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        if (!item.phonetic.isNullOrBlank()) {
                            Spacer(Modifier.width(8.dp))
                            Text(item.phonetic, color = c.ink4, fontSize = 13.sp)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (s.speaking == item.title) "🔊" else "🔈",
                            modifier = Modifier
                                .clickable { onSpeak(item.title) }
                                .padding(4.dp),
                            fontSize = 16.sp,
                        )
                    }
                    if (!item.meaningCn.isNullOrBlank()) {
                        Text(item.meaningCn, color = c.ink2, fontSize = 14.sp)
                    }
                    // Same id fallback check as for sentences, worded for the word book.
                    if (item.title == item.id) {
                        Text(
                            "这个条目在词库里查不到词形，只能按 ID 复习",
                            color = c.ink4,
                            fontSize = 11.5.sp,
                        )
                    }
                } else {
                    // 其它（错题）：只显示标题
                    Text(
                        item.title,
                        color = c.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }

                // 掌握度 + 已复习次数
                if (item.mastery > 0) {
                    // Shown only when mastery is above 0. An item with mastery 0 therefore hides
                    // its review count as well.
                    Text(
                        "当前掌握度 ${item.mastery}% · 已复习 ${item.reviewCount} 次",
                        color = c.ink4,
                        fontSize = 12.sp,
                    )
                }
            }

            // 不会了 + 会了
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // false means "didn't know". The view model decides how far the item moves back on
                // the ladder.
                OutlinedButton(
                    onClick = { onAnswer(false) },
                    modifier = Modifier.weight(1f).smallButtonShadow(),
                    shape = RoundedCornerShape(20.dp),
                ) {
                    Text("不会了", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // true means "knew it", sent through the same answer callback.
                MiaPrimaryButton(
                    "会了",
                    Modifier.weight(1f),
                    onClick = { onAnswer(true) },
                )
            }

            // 最近一条作答消息
            if (s.lastMsg != null) {
                // Feedback from the previous answer. It is shown only while lastMsg is non-null.
                Text(s.lastMsg, color = c.ink4, fontSize = 12.sp)
            }

            // A static reminder that wrong answers only bring the item back sooner.
            Text(
                "提示：凭记忆回答就好，答错不会扣分 —— 答错只是让它在更近的日子再出现一次。",
                color = c.ink4,
                fontSize = 11.5.sp,
            )
        }
    }

    // 结束本轮
    OutlinedButton(
        onClick = onExit,
        modifier = Modifier.fillMaxWidth().smallButtonShadow(),
        shape = RoundedCornerShape(20.dp),
    ) {
        // This button sits outside the MiaCard and is emitted straight into the caller's Column.
        // It therefore appears as a separate child, spaced 12.dp below the card.
        Text("结束本轮", fontSize = 12.sp, color = c.ink4, fontWeight = FontWeight.Bold)
    }
}
