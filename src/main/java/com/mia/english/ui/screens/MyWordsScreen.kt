/*
 * Renders the saved-word ledger: a header with source filter chips and a keyword search field,
 * then a lazy list of word cards that can be spoken, starred or removed. All screen state comes
 * from MyWordsViewModel's state flow, collected into s, and every user action calls back into the
 * ViewModel, which must publish a new state for the screen to change. The loading overlay, the
 * empty and filtered-empty messages, the count pill and the toast are all chosen from flags and
 * fields on that one state. Private composables draw the chips, each word card and the onboarding
 * box.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.mia.english.data.model.MyWordDto
import com.mia.english.di.Locator
import com.mia.english.ui.components.Blocking
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.theme.MiaColors

import kotlinx.coroutines.delay

/** MyWordsScreen. Owns its ViewModel via inline factory. */

@Composable
fun MyWordsScreen(
    onBack: (() -> Unit)? = null,
    onGoLearn: () -> Unit = {},
    onGoLibrary: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // viewModel() runs this inline factory only when its owner has no MyWordsViewModel yet, so the
    // repository lookup and the new TTS instance are created once per owner, not on every
    // recomposition.
    val vm: MyWordsViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        // create is generic in T but always builds a MyWordsViewModel whatever modelClass asks
        // for, so the cast cannot be checked.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MyWordsViewModel(Locator.container().doudouRepository, Locator.newTts()) as T
    })
    // Delegated read of the state flow, so each new emission recomposes everything below with the
    // new s.
    val s by vm.state.collectAsState()

    Column(modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            PageHeader("我的词", s.subtitle, "账本", onBack = onBack)
            // The error bar's action retries by calling load again.
            ErrorBar(s.error) { vm.load() }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // An empty source string means no filter. Counts come from s.sources, and a
                // missing key shows 0: with sources = {"learn": 5} the chips read 学过 5, 错题 0, 手动
                // 0.
                FilterChip("全部", s.source == "") { vm.setSource("") }
                FilterChip("学过 ${s.sources["learn"] ?: 0}", s.source == "learn") { vm.setSource("learn") }
                FilterChip("错题 ${s.sources["error"] ?: 0}", s.source == "error") { vm.setSource("error") }
                FilterChip("手动 ${s.sources["manual"] ?: 0}", s.source == "manual") { vm.setSource("manual") }
            }
            // The field displays s.keyword, so typed text only appears once setKeyword has updated
            // the ViewModel state.
            OutlinedTextField(
                value = s.keyword,
                onValueChange = vm::setKeyword,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                trailingIcon = {
                    if (s.keyword.isNotBlank()) {
                        // The clear button appears only for a non-blank keyword, so a keyword made
                        // only of spaces hides it.
                        TextButton(onClick = { vm.setKeyword("") }) { Text("清除") }
                    }
                },
            )
            if (s.sourceLine.isNotBlank()) {
                Text(s.sourceLine, color = MiaColors.ink4, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // Rebuild gathers the words again from the user's errors and learning.
            TextButton(onClick = vm::rebuild) { Text("从学习和错题重建", fontSize = 12.sp) }
            Spacer(Modifier.height(10.dp))
        }

        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The onboarding card depends on isEmptyReal, and the "no words for this source"
                // message on isEmptyFiltered. Both flags come from the state.
                if (s.isEmptyReal) item { EmptyOnboarding(onGoLearn, onGoLibrary) }
                if (s.isEmptyFiltered) item {
                    Text(
                        "该来源下暂无生词。",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                        textAlign = TextAlign.Center,
                        color = MiaColors.ink3, fontSize = 14.sp,
                    )
                }
                // Rows are keyed by word, so s.items must not repeat a word, because LazyColumn
                // rejects duplicate keys. Stable keys keep each row's identity when filtering
                // changes the list. The ViewModel words the star and remove toasts itself.
                items(s.items, key = { it.word }) { w ->
                    MyWordRow(
                        w = w,
                        speaking = s.speakingWord == w.word,
                        onSpeak = { vm.speak(w.word) },
                        onStar = { vm.toggleStar(w) },
                        onRemove = { vm.remove(w) },
                    )
                }
                // Shows the size of the currently displayed, filtered list, not the ledger total.
                if (s.hasContent) item { Pill("共 ${s.items.size} 个词") }
                // The trailing spacer is always added, leaving 40 dp below the last row.
                item { Spacer(Modifier.height(40.dp)) }
            }
            // The full blocking overlay appears only on a load with no items and no error. Reloads
            // that already have items keep the list visible.
            Blocking(s.loading && s.items.isEmpty() && s.error == null, "读取我的词…")
            // LaunchedEffect is keyed on the message text. A different message restarts the 1800
            // ms timer, but setting the same text again does not. After the delay clearToast
            // empties s.toast, which removes the box.
            s.toast?.let { msg ->
                LaunchedEffect(msg) { delay(1800); vm.clearToast() }
                // Aligned inside the outer Box, so the toast floats over the bottom of the list.
                Box(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                        .background(MiaColors.ink.copy(alpha = 0.86f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) { Text(msg, fontSize = 12.sp, color = MiaColors.card) }
            }
        }
    }
}

/**
 * Clickable comes before the inner padding, so the padded area also responds to taps. The active
 * state changes the tint, the font weight and the text colour.
 */
@Composable private fun FilterChip(label: String, active: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .background(if (active) MiaColors.gold.copy(alpha = 0.16f) else MiaColors.card, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(label, fontSize = 12.sp, fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Normal,
            color = if (active) MiaColors.goldDeep else MiaColors.ink3)
    }
}

/**
 * Expression-bodied: the row is simply the MiaCard content, with all actions passed in as
 * callbacks.
 */
@Composable private fun MyWordRow(
    w: MyWordDto, speaking: Boolean,
    onSpeak: () -> Unit, onStar: () -> Unit, onRemove: () -> Unit,
) = MiaCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(w.word, color = MiaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            // The phonetic text and its gap are both skipped when the phonetic is blank.
            if (w.phonetic.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Text(w.phonetic, color = MiaColors.ink4, fontSize = 12.sp)
            }
            // The weighted spacer pushes the speaker and star controls to the row's end.
            Spacer(Modifier.weight(1f))
            // The active speaker icon shows only for the word whose text equals s.speakingWord.
            Text(if (speaking) "🔊" else "🔈", fontSize = 15.sp,
                modifier = Modifier.clickable(onClick = onSpeak).padding(horizontal = 8.dp, vertical = 2.dp))
            // Only star == 1 counts as starred. Any other value shows the hollow star.
            Text(if (w.star == 1) "★" else "☆",
                color = if (w.star == 1) MiaColors.goldDeep else MiaColors.ink4,
                fontSize = 16.sp,
                modifier = Modifier.clickable(onClick = onStar).padding(horizontal = 8.dp, vertical = 2.dp))
        }
        if (w.meaningCn.isNotBlank()) Text(w.meaningCn, color = MiaColors.ink2, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Known source codes get short labels, and any other source string is shown as it is.
            Pill(
                when (w.source) {
                    "manual" -> "手动"
                    "error" -> "错题"
                    "learn" -> "学过"
                    else -> w.source
                },
            )
            // A null or blank unitId adds no pill.
            w.unitId?.takeIf { it.isNotBlank() }?.let { Pill(it) }
            Spacer(Modifier.weight(1f))
            // Removal calls onRemove at once, with no confirmation step.
            TextButton(onClick = onRemove) { Text("移除", color = MiaColors.ink4, fontSize = 11.sp) }
        }
    }
}

/** Onboarding entry-box when the ledger is genuinely empty (no filter active). */
@Composable private fun EmptyOnboarding(onGoLearn: () -> Unit, onGoLibrary: () -> Unit) = MiaCard(Modifier.fillMaxWidth()) {
    // Learning is the primary action. The library link is a secondary text button.
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("📒", fontSize = 30.sp)
        Text(
            "开始学习后，你学过的词会收进这里",
            color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            "做错的题里出现过的词，也会自动记下来",
            color = MiaColors.ink4, fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(14.dp))
        MiaPrimaryButton("去学习", Modifier.fillMaxWidth(), onClick = onGoLearn)
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onGoLibrary) { Text("去词库（按单元/年级）", color = MiaColors.ink3, fontSize = 12.sp) }
    }
}
