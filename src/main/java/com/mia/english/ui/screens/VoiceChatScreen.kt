/*
 * Renders the voice chat page: a message list fed by the view model's state, a text input row, and
 * a hold-to-talk strip whose drag gestures start a recording and, on release, cancel it, turn it
 * into draft text or send it. Chat data lives in VoiceChatViewModel's state; the screen keeps only
 * local UI state: the text draft, the slide mode and the accumulated drag offset. Gesture
 * callbacks read vm.state.value directly rather than the composed snapshot. While the state
 * reports an active quiz with cards, the page is replaced by QuizScreen, whose callbacks lead back
 * to onQuizFinished.
 */
package com.mia.english.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.data.model.QuizCardDto
import com.mia.english.di.Locator
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.theme.MiaColors

@Composable
fun VoiceChatScreen(onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // viewModel() invokes this factory only when no instance exists yet for the owner, so the
    // repository, recorder and TTS from Locator are obtained once per view model, not on every
    // recomposition. The cast is unchecked because modelClass is ignored and a VoiceChatViewModel
    // is always built.
    val vm: VoiceChatViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                VoiceChatViewModel(
                    Locator.container().doudouRepository,
                    Locator.newRecorder(),
                    Locator.newTts(),
                ) as T
        },
    )
    // s drives rendering only; the pointerInput block below is keyed on ctx alone, so its lambdas
    // would keep an old s and read vm.state.value instead.
    val s by vm.state.collectAsState()
    // The draft is filled either by typing or by a transcription handed over through
    // transcribedDraft, and it is cleared right after sending.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Null means a plain hold; otherwise it holds the exact string "cancel" or "text", which
    // onRelease, the hint text and both indicator chips compare against.
    var slideMode by remember { mutableStateOf<String?>(null) }
    // Sum of every drag delta since the hold began, in pixels; onRelease resets it so the next
    // hold measures from its own press point.
    var slideOffset by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current

    // The result callback is empty, so granting the permission starts nothing; the next hold
    // passes the permission check and records.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Finishes a hold: the slide mode decides whether the recording is cancelled,
    // turned into draft text or sent; the slide state is reset either way.
    fun onRelease() {
        // The recording guard means that a release after a drag that never started a recording,
        // because the screen was busy or permission was just requested, calls none of the stop
        // methods.
        if (vm.state.value.recording) when (slideMode) {
            "cancel" -> vm.cancelRecording()
            "text"   -> vm.stopToDraft()
            else     -> vm.stopAndSend()
        }
        slideMode = null
        slideOffset = Offset.Zero
    }

    // When a non-null transcript arrives it overwrites the text field and is then cleared in the
    // view model, which changes the key back to null so the same transcript is not applied twice.
    LaunchedEffect(s.transcribedDraft) {
        val t = s.transcribedDraft
        if (t != null) { draft = t; vm.clearTranscribedDraft() }
    }
    // The streaming bubble counts as one extra item: with 3 messages and a non-empty stream, n is
    // 4 and the list scrolls to index 3. Keying on the streaming text reruns the scroll as each
    // chunk grows the reply, and n > 0 skips the scroll for an empty list.
    LaunchedEffect(s.messages.size, s.streaming) {
        val n = s.messages.size + if (s.streaming.isNotEmpty()) 1 else 0
        if (n > 0) listState.animateScrollToItem((n - 1).coerceAtLeast(0))
    }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // While a quiz is active it replaces the chat.
        if (s.quizActive && s.quizCards.isNotEmpty()) {
            // The first callback finishes with an empty reply, the second passes on the reply text
            // that QuizScreen supplies.
            QuizScreen(
                s.quizCards,
                s.quizSourceIntent,
                { vm.onQuizFinished("") },
                { miaReply -> vm.onQuizFinished(miaReply) },
                Modifier.fillMaxSize(),
            )
            // Returning from the Column lambda skips the header, list and controls, so nothing
            // else is composed while the quiz is shown.
            return@Column
        }
        // The last text argument reflects the current auto-speak setting; the whole pill row below
        // toggles it.
        PageHeader("实时语音", "说出来就能对话，Mia开口回答", if (s.autoSpeak) "自动朗读" else "静音", onBack)
        ErrorBar(s.error)
        Row(
            Modifier.padding(vertical = 6.dp)
                .clickable { vm.toggleAutoSpeak() },
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Pill(
                if (s.autoSpeak) "点此关闭自动朗读" else "点此开启自动朗读",
                MiaColors.goldDeep,
            )
        }
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(s.messages) { _, m -> Bubble(role = m.role, text = m.content) }
                // Shown only while cards exist and the quiz is not active; tapping it opens the quiz.
                if (s.quizCards.isNotEmpty() && !s.quizActive) item { QuizEntryCard(s.quizCards) { vm.openQuiz() } }
                // The in-progress reply sits after the committed messages as its own bubble and
                // vanishes as soon as streaming is empty again.
                if (s.streaming.isNotEmpty()) item { Bubble(role = "bot", text = s.streaming, streaming = true) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = draft, onValueChange = { draft = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("输入发送，或上方按住说话", color = MiaColors.ink4, fontSize = 14.sp) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = MiaColors.gold, cursorColor = MiaColors.gold),
            )
            // The button is disabled while busy; draft is cleared right after send is called, and
            // an empty draft is still passed to send.
            MiaPrimaryButton(if (s.busy) "…" else "发送", modifier = Modifier.height(44.dp), enabled = !s.busy, onClick = { vm.send(draft); draft = "" })
        }

        // Hold to record. Sliding up and to the left cancels on release,
        // sliding up and to the right turns the recording into draft text;
        // a plain release sends it.
        Box(
            Modifier.fillMaxWidth().height(48.dp).padding(bottom = 2.dp)
                .pointerInput(ctx) {
                    // detectDragGesturesAfterLongPress calls onDragStart once the press is held,
                    // moved or not, which is when the permission check and recording start happen.
                    // Both end and cancel go through onRelease, so an interrupted gesture still
                    // ends the recording according to the current slide mode.
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            if (!vm.state.value.busy) {
                                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    ask.launch(Manifest.permission.RECORD_AUDIO)
                                } else vm.startRecording()
                            }
                        },
                        onDragEnd   = { onRelease() },
                        onDragCancel = { onRelease() },
                        onDrag      = { change, drag ->
                            change.consume()
                            if (vm.state.value.recording) {
                                // At density 2.0, up is 120 px and side is 80 px: an offset of
                                // (-100, -150) selects "cancel", (90, -150) selects "text", and
                                // (90, -100) is not high enough, giving null. The mode is
                                // recomputed on every event, so sliding back toward the press
                                // point clears it.
                                slideOffset = slideOffset.plus(drag)
                                val up = with(density) { 60.dp.toPx() }
                                val side = with(density) { 40.dp.toPx() }
                                slideMode = when {
                                    slideOffset.y < -up && slideOffset.x < -side -> "cancel"
                                    slideOffset.y < -up && slideOffset.x > side  -> "text"
                                    else -> null
                                }
                            }
                        },
                    )
                }
                .background(
                    if (s.recording) MiaColors.gold.copy(alpha = 0.28f) else MiaColors.card,
                    RoundedCornerShape(24.dp),
                )
                .border(
                    1.5.dp,
                    if (s.busy) MiaColors.ink4 else MiaColors.ink,
                    RoundedCornerShape(24.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Slide modes are checked before recording and busy, so during a hold the hint names
            // the action a release will take.
            Text(
                when {
                    slideMode == "cancel"  -> "松开手指，取消发送"
                    slideMode == "text"    -> "松开手指，转文字"
                    s.recording            -> "正在听… 松开自动发送"
                    s.busy                 -> "识别中…"
                    else                   -> "按住说话，松开自动发送"
                },
                color = if (s.busy) MiaColors.ink4 else MiaColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        // The two chips have no click handlers; they only highlight when slideMode matches, left
        // for cancel and right for text, mirroring the drag directions.
        if (s.recording) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .background(
                            if (slideMode == "cancel") MiaColors.error.copy(alpha = 0.18f) else MiaColors.card,
                            RoundedCornerShape(12.dp),
                        )
                        .border(1.dp, if (slideMode == "cancel") MiaColors.error else MiaColors.ink4, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text("取消", fontSize = 12.sp, color = MiaColors.ink)
                }
                Box(
                    Modifier
                        .background(
                            if (slideMode == "text") MiaColors.gold.copy(alpha = 0.22f) else MiaColors.card,
                            RoundedCornerShape(12.dp),
                        )
                        .border(1.dp, if (slideMode == "text") MiaColors.gold else MiaColors.ink4, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text("转文字", fontSize = 12.sp, color = MiaColors.ink)
                }
            }
        }
        Text("TTS：服务端未配置时自动回落系统语音", color = MiaColors.ink4, fontSize = 10.sp,
            modifier = Modifier.padding(vertical = 6.dp))
    }
}

/** Quiz invitation card shown in the chat history. */
@Composable
internal fun QuizEntryCard(cards: List<QuizCardDto>, onOpenQuiz: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The card takes 82% of the row and is start-aligned, so it sits on the same side as the
        // bot bubbles.
        MiaCard(Modifier.fillMaxWidth(0.82f)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Mia给你出了 ${cards.size} 道题", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MiaColors.ink)
                // firstOrNull means an empty list shows only the count line and the button.
                cards.firstOrNull()?.let {
                    Text(it.prompt, fontSize = 12.sp, color = MiaColors.ink3, maxLines = 2)
                }
                // With 3 cards, the first prompt is previewed above and this line reports the
                // remaining 2.
                if (cards.size > 1) {
                    Text("还有 ${cards.size - 1} 道，点进去一起做", fontSize = 11.sp, color = MiaColors.ink4)
                }
                MiaPrimaryButton("开始做题", modifier = Modifier.fillMaxWidth(), onClick = { onOpenQuiz() })
            }
        }
    }
}

/**
 * One chat message. The user's own sit at the end on gold, Mia's at the start on a card, both at
 * most 82% of the row wide; a reply still streaming in ends with a cursor mark.
 */
@Composable
private fun Bubble(role: String, text: String, streaming: Boolean = false) {
    val mine = role == "user"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(Modifier.fillMaxWidth(0.82f), contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart) {
            Text(
                if (streaming) "$text▍" else text,
                modifier = Modifier
                    .background(if (mine) MiaColors.gold.copy(alpha = 0.22f) else MiaColors.card, RoundedCornerShape(14.dp))
                    .padding(12.dp),
                color = MiaColors.ink,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
