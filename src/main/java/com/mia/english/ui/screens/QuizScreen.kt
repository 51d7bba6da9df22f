/*
 * Renders a multiple-choice quiz that is answered in full and then submitted as one batch.
 * QuizScreen builds a QuizViewModel from Locator's container, loads the given cards into it and
 * collects its state. While that state has no result, QuizDoingView reads the cursor and answers
 * from it and sends selections, navigation and submit back to the view model. Once a result
 * appears, QuizResultView shows per-question outcomes and Mia's reply, and its button hands that
 * reply to onFinished. OptionRow draws one lettered choice, and the time spent is measured from
 * the screen's first composition to the submit tap.
 */
package com.mia.english.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.mia.english.data.model.QuizCardDto
import com.mia.english.data.model.QuizSubmitData
import com.mia.english.di.Locator
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.theme.MiaColors

/**
 * 出题作答 —— 整批提交。做题态 + 提交判题 + 结果态三段。
 * 结果回到对话页由 [onFinished] 调起（带回 miaReply）。
 */
@Composable
fun QuizScreen(
    cards: List<QuizCardDto>,
    sourceIntent: String,
    onBack: () -> Unit,
    onFinished: (miaReply: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A custom factory is needed because QuizViewModel takes the repository and progress store as
    // constructor arguments. viewModel() calls create only when the owner has no instance yet, so
    // the container is read once per owner. The cast is unchecked because create ignores
    // modelClass.
    val vm: QuizViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            QuizViewModel(
                Locator.container().doudouRepository,
                Locator.container().quizProgressStore,
            ) as T
    })
    // Every state emission recomposes the screen, so the submitting flag, error and result all
    // show without extra wiring.
    val st by vm.state.collectAsState()
    // Keyed on cards, so load runs on first composition and again whenever a different cards list
    // is passed in, not on every recomposition.
    LaunchedEffect(cards) { vm.load(cards) }

    // remember keeps the start time across recompositions. The value passed to submit is
    // milliseconds since this screen first entered composition, for example 95,000 for a minute
    // and a half.
    val start = remember { System.currentTimeMillis() }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The question count comes from the cards parameter, not from the loaded state.
        PageHeader("Mia出题", "${cards.size} 道选择题", "整批提交", onBack)
        ErrorBar(st.error)

        // Copying into a local val lets the null check smart-cast. A non-null result replaces the
        // answering view with the result view.
        val result = st.result
        if (result != null) {
            QuizResultView(result) { onFinished(st.result!!.miaReply) }
        } else {
            // Prev and next pass cursor ± 1 straight to goto, with no bounds check here. Submit
            // passes the elapsed time and an empty completion callback, so the switch to the
            // result view depends only on state.result.
            QuizDoingView(
                st = st,
                onSelect = { id, opt -> vm.select(id, opt) },
                onPrev = { vm.goto(st.cursor - 1) },
                onNext = { vm.goto(st.cursor + 1) },
                onSubmit = { vm.submit(System.currentTimeMillis() - start) { } },
            )
        }
    }
}

/** 做题态：题卡 + 选项 + 上/下/提交 */
@Composable
private fun QuizDoingView(
    st: QuizUiState,
    onSelect: (String, String) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSubmit: () -> Unit,
) {
    // With no cards, for example before load fills the state, the composable returns and draws
    // nothing.
    val cards = st.cards.ifEmpty { return }
    // Clamping keeps the index valid whatever the cursor holds. With 3 cards, a cursor of 5 shows
    // index 2 and -1 shows index 0.
    val i = st.cursor.coerceIn(0, cards.size - 1)
    val card = cards[i]
    // Answers are keyed by cardId and hold the chosen option's text, not its letter.
    val picked = st.answers[card.cardId]

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("第 ${i + 1} / ${cards.size} 题", color = MiaColors.goldDeep, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // A blank difficulty hides the label entirely.
            card.difficulty.takeIf { it.isNotBlank() }?.let {
                Text("难度 $it", color = MiaColors.ink4, fontSize = 11.sp)
            }
        }
        MiaCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(card.prompt, color = MiaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
                if (card.tags.isNotEmpty()) {
                    Text(card.tags.joinToString(" · "), color = MiaColors.ink4, fontSize = 11.sp)
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label is 'A' plus the index, giving A, B, C and so on. Selection is matched and
            // reported by option text.
            card.options.forEachIndexed { idx, opt ->
                OptionRow(
                    label = ('A' + idx).toString(),
                    text = opt,
                    selected = picked == opt,
                    onClick = { onSelect(card.cardId, opt) },
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MiaPrimaryButton(text = "上一题", modifier = Modifier.weight(1f), enabled = i > 0, onClick = onPrev)
            // On the last card, Next is replaced by Submit. While submitting, Submit is disabled
            // and its label changes, which blocks a second submit from this button.
            if (i < cards.size - 1) {
                MiaPrimaryButton(text = "下一题", modifier = Modifier.weight(1f), onClick = onNext)
            } else {
                MiaPrimaryButton(
                    text = if (st.submitting) "判题中…" else "提交",
                    modifier = Modifier.weight(1f),
                    enabled = !st.submitting,
                    onClick = onSubmit,
                )
            }
        }
        // The reassurance hint appears only on the last card, next to Submit.
        if (i == cards.size - 1) {
            Text("做完提交后Mia会告诉你对错，别担心，答错不扣分。", color = MiaColors.ink4, fontSize = 11.sp)
        }
    }
}

@Composable
private fun OptionRow(label: String, text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected row gets a translucent gold fill and gold border, and other rows use card and
    // line colours. Padding comes after clickable, so the whole padded row is tappable.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MiaColors.gold.copy(alpha = 0.16f) else MiaColors.card, RoundedCornerShape(12.dp))
            .border(BorderStroke(1.5.dp, if (selected) MiaColors.gold else MiaColors.line), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.background(if (selected) MiaColors.gold else MiaColors.creamBottom, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(label, color = if (selected) MiaColors.card else MiaColors.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text(text, modifier = Modifier.padding(start = 12.dp), color = MiaColors.ink, fontSize = 14.sp)
    }
}

/** 结果态：逐题对错 + 解析 + Mia点评 */
@Composable
private fun QuizResultView(result: QuizSubmitData, onBackToChat: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        MiaCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The score shows correct over total from the server summary, for example 答对 3 /
                // 5.
                Text("答对 ${result.summary.correct} / ${result.summary.total}",
                    color = MiaColors.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // Guests see a prompt to log in so wrong answers get saved.
        if (result.guest) {
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("登录后错题会自动进错本，随时回来重练。", color = MiaColors.ink2, fontSize = 12.sp)
                }
            }
        }
        result.results.forEachIndexed { idx, r ->
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("第 ${idx + 1} 题", color = MiaColors.ink4, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // stuck is checked first, so an unanswered question reads 未作答 even though
                        // correct is false. Colour depends only on correct, so unanswered items
                        // use the error colour too.
                        Text(
                            if (r.stuck) "未作答" else if (r.correct) "答对" else "答错",
                            color = if (r.correct) MiaColors.goldDeep else MiaColors.errorText,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    // The right answer is shown only for questions not answered correctly, and
                    // only when the server sent one.
                    if (!r.correct && r.answer.isNotBlank()) {
                        Text("答案：${r.answer}", color = MiaColors.ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    if (r.explain.isNotBlank()) {
                        Text(r.explain, color = MiaColors.ink3, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
            }
        }
        // The Mia card is hidden when the reply is blank, but the button below still returns that
        // reply.
        if (result.miaReply.isNotBlank()) {
            MiaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Mia说", color = MiaColors.goldDeep, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(result.miaReply, color = MiaColors.ink, fontSize = 13.sp, lineHeight = 20.sp)
                }
            }
        }
        // This button triggers QuizScreen's callback, which passes result.miaReply to onFinished
        // for the chat page.
        MiaPrimaryButton(text = "回到对话", modifier = Modifier.fillMaxWidth(), onClick = onBackToChat)
        Spacer(Modifier.height(12.dp))
    }
}
