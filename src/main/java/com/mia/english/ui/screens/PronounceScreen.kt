/*
 * Lets the user practise pronouncing a sentence: they edit the sentence, hear a model reading,
 * record themselves, and see the resulting scores. The UI holds only the text-field draft;
 * everything else is read from the view model's state flow. User actions are forwarded to the view
 * model through setText, playModel, startRecording and stopAndEvaluate. The normal flow is to
 * start recording once microphone permission is granted, then stop and evaluate, after which the
 * result card appears. The tip line and the button label are both chosen from the busy, recording
 * and result fields of that state.
 */
package com.mia.english.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.di.Locator
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.MiaSay
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.components.ScoreCircle
import com.mia.english.ui.theme.MiaColors

/** 跟读纠音：录一段音，打分并给出逐词与音素提示。 */
@Composable
fun PronounceCoachScreen(onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    // The factory ignores modelClass and always builds a PronounceViewModel from the Locator's
    // repository, a new recorder and a new TTS, hence the unchecked cast. viewModel() reuses an
    // existing instance for the same owner, so create does not run again on recomposition.
    val vm: PronounceViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PronounceViewModel(Locator.container().doudouRepository, Locator.newRecorder(), Locator.newTts()) as T
    })
    // Each new state emitted by the view model recomposes this screen.
    val state by vm.state.collectAsState()
    // The context is used only for the microphone permission check in the record button's onClick.
    val ctx = LocalContext.current
    // 输入框本地草稿
    var draft by remember { mutableStateOf(state.text) }

    // 麦克风权限申请：授权后开始录音。
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) vm.startRecording() }

    // The scroll modifier comes before the padding, so the horizontal padding is applied inside
    // the scrolled content.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("跟读纠音", "音素级打分 · 口型提示", "发音", onBack)

        ErrorBar(state.error)

        // MiaSay 的提示随录音/评测进度而变化。
        val tip = when {
            // Branch order matters: busy is tested before recording, so the listening tip wins if
            // both flags are set. The score threshold is 80, so an overall of 80 gives the steady
            // tip and 79 gives the retry tip. The !! relies on the null check just before it in
            // the same condition.
            state.busy -> "我在听，别急，慢慢读完整句。"
            state.recording -> "继续读，读完按停止就好。"
            state.result != null && state.result!!.overall >= 80 ->
                "这一句很稳，音尾也收住了，再读一遍试试更自然。"
            state.result != null ->
                "差一点，重点在刚才标红的那个音，跟着我再读一次。"
            else -> "先点小喇叭听一遍示范音，注意句尾的语调，然后跟读。"
        }
        MiaSay(tip, pronounceMiaMood(state))

        // 要跟读的句子
        MiaCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("要跟读的句子", color = MiaColors.ink4, fontSize = 11.sp)
                // The field shows draft, so typed text appears at once, and every edit also goes
                // to setText. Draft is seeded from state.text only on first composition, so later
                // text changes made by the view model do not reach the field.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it; vm.setText(it) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MiaColors.gold,
                        focusedLabelColor = MiaColors.goldDeep,
                        cursorColor = MiaColors.gold,
                    ),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 示范音
                    Surface(
                        modifier = Modifier.size(34.dp).clickable { vm.playModel() },
                        shape = CircleShape,
                        color = Color.White,
                        border = BorderStroke(1.5.dp, MiaColors.ink),
                    ) {
                        // Only the tint reflects busy; the surrounding clickable is not gated, so
                        // tapping still calls playModel while busy.
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = "播放示范音",
                            modifier = Modifier.padding(7.dp).size(18.dp),
                            tint = if (state.busy) MiaColors.ink4 else MiaColors.ink,
                        )
                    }
                    Text("听示范音（服务端 TTS 不可用时用系统 TTS）", color = MiaColors.ink4, fontSize = 11.sp)
                }
            }
        }

        // 录音 / 评测按钮
        MiaPrimaryButton(
            text = when {
                // Recording is tested before busy here, the reverse of the tip order. If both are
                // set, the label reads stop-and-score, but enabled = !busy keeps the button
                // disabled. The onClick has three branches: while recording it stops and
                // evaluates; if permission is already granted it starts recording; otherwise it
                // launches the permission request, whose callback starts recording only on a
                // grant, and a denial does nothing.
                state.recording -> "停止并打分"
                state.busy -> "评测中…"
                else -> "开始录音"
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = !state.busy,
            onClick = {
                if (state.recording) vm.stopAndEvaluate()
                else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) vm.startRecording()
                else ask.launch(Manifest.permission.RECORD_AUDIO)
            },
        )

        // The whole result card is skipped while result is null, for example before the first
        // evaluation.
        state.result?.let { r ->
            MiaCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("评分结果", modifier = Modifier.weight(1f), color = MiaColors.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // The pill and the notice below are both driven by the simulated flag on
                        // the result.
                        Pill(text = if (r.simulated) "模拟评分" else "真实评测", color = if (r.simulated) MiaColors.warningText else MiaColors.successText)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        ScoreCircle(r.overall, "总分")
                        // The overall score uses ScoreCircle's default third argument, while the
                        // three sub-scores pass 72.
                        ScoreCircle(r.accuracy, "准确度", 72)
                        ScoreCircle(r.fluency, "流利度", 72)
                        ScoreCircle(r.integrity, "完整度", 72)
                    }
                    // If a simulated result has no notice, a fixed message is shown in its place.
                    if (r.simulated) {
                        Text(
                            r.notice ?: "当前为模拟评分，未接入真实评测 SDK",
                            color = MiaColors.warningText,
                            fontSize = 10.5.sp,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    }
                    // 逐词分 + 只对低分音素给提示
                    r.words.forEach { w ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A word score below 75 turns the word red. For example, 74 shows in
                            // the error colour and 75 in normal ink.
                            Text(
                                text = w.word,
                                modifier = Modifier.weight(1f),
                                color = if (w.score >= 75) MiaColors.ink else MiaColors.errorText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(w.score.toString(), color = MiaColors.ink3, fontSize = 12.sp)
                        }
                        // Only phonemes scoring under 75 that have a non-blank hint are shown, and
                        // at most the first two in list order. For example, phonemes scoring 60,
                        // 90, 70 and 50, all with hints, show only 60 and 70.
                        w.phonemes.filter { it.score < 75 && it.hint.isNotBlank() }.take(2).forEach { p ->
                            Text("· /${p.phoneme}/ ${p.hint}", color = MiaColors.ink4, fontSize = 11.sp)
                        }
                    }
                    // The heading and the tip list are both omitted when tips is empty.
                    if (r.tips.isNotEmpty()) {
                        Text("改进建议", modifier = Modifier.padding(top = 12.dp), color = MiaColors.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        r.tips.forEach { Text("· $it", color = MiaColors.ink2, fontSize = 11.5.sp) }
                    }
                }
            }
        }
        // The column ends with 90dp of empty space below the last card.
        Box(Modifier.height(90.dp))
    }
}
