/*
 * Shows a searchable list of words or sentences that is drawn entirely from a LibraryViewModel
 * state flow. Each user action goes to the view model, and the screen redraws only from the state
 * it collects: switching tabs, editing the keyword, retrying, loading more and adding an item. A
 * fixed top column holds the header, error bar, tab chips and search field. Below it, a LazyColumn
 * shows an optional empty card, the item rows, a load-more button and trailing space. A blocking
 * overlay and a timed toast are stacked over the list in the same Box.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

import com.mia.english.data.model.LibraryItemDto
import com.mia.english.di.Locator
import com.mia.english.ui.components.Blocking
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.theme.MiaColors

import kotlinx.coroutines.delay

@Composable
fun LibraryScreen(
  onBack: (() -> Unit)? = null,
  modifier: Modifier = Modifier,
  listState: LazyListState = rememberLazyListState(),
) {
  // viewModel() keeps one instance per owner, so this factory runs only when none exists yet; it
  // hands the locator's doudouRepository to the new LibraryViewModel.
  val vm: LibraryViewModel = viewModel(factory = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
      LibraryViewModel(Locator.container().doudouRepository) as T
  })
  // collectAsState turns the flow into Compose state, so every new state value recomposes the
  // whole screen.
  val state by vm.state.collectAsState()
  Column(modifier.fillMaxSize()) {
    Column(Modifier.padding(horizontal = 16.dp)) {
      // Only the exact tab value "word" gets the word-book title; any other tab value, not only
      // "sentence", gets the sentence-book title.
      PageHeader(
        title = if (state.tab == "word") "单词本" else "句型本",
        subtitle = state.subtitle,
        tag = "素材库",
        onBack = onBack,
      )
      // Retry reloads the current tab through load(state.tab), not with more = true, so it
      // restarts rather than fetching a further page.
      ErrorBar(state.error, onRetry = { vm.load(state.tab) })
      // Tab chips
      Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // A chip is highlighted by comparing state.tab with these literals, so they must match the
        // strings the view model stores as the tab.
        TabChip("单词", active = state.tab == "word") { vm.switchTab("word") }
        TabChip("句子", active = state.tab == "sentence") { vm.switchTab("sentence") }
      }

      // Search field
      OutlinedTextField(
        value = state.keyword,
        onValueChange = vm::setKeyword,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("搜索", fontSize = 13.sp) },
        trailingIcon = {
          if (state.busy) Text("搜索中…", color = MiaColors.ink4, fontSize = 11.sp)
          else if (state.keyword.isNotBlank()) TextButton(onClick = { vm.setKeyword("") }) { Text("清除") }
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
      )
      Spacer(Modifier.height(10.dp))
    }

    // 列表容器
    Box(Modifier.fillMaxSize()) {
      LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // The empty card needs all three conditions, so it stays hidden while a first load or a
        // keyword search is still running.
        if (state.shown.isEmpty() && !state.loading && !state.busy) {
          item {
            val emoji = if (state.tab == "word") "📁" else "🔍"
            MiaCard(Modifier.fillMaxWidth()) {
              Column(
                Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
              ) {
                Text(emoji, fontSize = 48.sp)
                Spacer(Modifier.height(8.dp))
                Text(state.emptyHint, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = MiaColors.ink2)
                Spacer(Modifier.height(6.dp))
                TextButton(onClick = { vm.load(state.tab) }) { Text("重新加载") }
              }
            }
          }
        }
        // Rows render state.shown, while the blocking overlay below tests state.items; each of the
        // two lists drives a different part of the screen.
        items(state.shown) { item ->
          // Words go to my words, sentences to the sentence book.
          val word = state.tab == "word"
          // Words are trimmed and lowercased before the myWords lookup, so " Apple " counts as
          // added when myWords holds "apple"; sentences are matched by ref in mySentences.
          LibraryRow(
            item = item,
            added = if (word) item.text.trim().lowercase() in state.myWords else item.ref in state.mySentences,
            showAdd = true,
            addLabel = if (word) "加入我的词" else "加入句型本",
            addedLabel = if (word) "已在 📒" else "已在句型本",
            onAdd = { if (word) vm.addToMyWords(item) else vm.addToSentenceBook(item) },
          )
        }
        // The button stays disabled while state.loading is true, so a second tap cannot request
        // another page until the current load ends.
        if (state.canLoadMore) {
          item {
            Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
              TextButton(onClick = { vm.load(more = true) }, enabled = !state.loading) {
                Text(if (state.loading) "加载中…" else "↓ 加载更多")
              }
            }
          }
        }
        // The trailing spacer leaves room under the last row, so the end of the list is not flush
        // with the screen edge.
        item { Spacer(Modifier.height(24.dp)) }
      }
      // 全屏 loading
      Blocking(state.loading && state.items.isEmpty(), "读取素材库…")
      // toast
      state.toast?.let { msg ->
        LaunchedEffect(msg) {
          // The effect is keyed on the message text, so a different message restarts the 1800 ms
          // timer, while an equal message does not. If the toast leaves composition first, the
          // effect is cancelled and clearToast is not called.
          delay(1800); vm.clearToast()
        }
        // The toast is declared after the LazyColumn inside the same Box, so it draws on top of
        // the list, pinned to the bottom centre.
        Box(
          Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 24.dp)
            .background(MiaColors.ink.copy(alpha = 0.86f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        ) { Text(msg, color = MiaColors.card, fontSize = 12.sp) }
      }
    }
  }
}

@Composable
private fun TabChip(label: String, active: Boolean, onClick: () -> Unit) {
  // The active chip gets a 16%-alpha gold fill, and the inactive one uses the plain card colour.
  val bg = if (active) MiaColors.gold.copy(alpha = 0.16f) else MiaColors.card
  Box(
    Modifier
      .background(bg, RoundedCornerShape(10.dp))
      .clickable { onClick() }
      .padding(horizontal = 16.dp, vertical = 8.dp),
  ) {
    Text(
      label,
      fontSize = 13.sp,
      fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Normal,
      color = if (active) MiaColors.goldDeep else MiaColors.ink3,
    )
  }
}

/**
 * Draws one item card with these parts: the text, an optional phonetic, and the unitId pill at the
 * right. Under them come an optional Chinese meaning and a footer with up to three tags plus an
 * add control.
 */
@Composable
private fun LibraryRow(
  item: LibraryItemDto,
  added: Boolean = false,
  showAdd: Boolean = false,
  addLabel: String = "加入我的词",
  addedLabel: String = "已在 📒",
  onAdd: () -> Unit = {},
) {
  MiaCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(item.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = MiaColors.ink)
        if (item.phonetic.isNotBlank()) {
          Spacer(Modifier.width(8.dp))
          Text(item.phonetic, fontSize = 12.sp, color = MiaColors.ink4)
        }
        // A weighted spacer takes all leftover width, pushing the unit pill to the row's right
        // end.
        Spacer(Modifier.weight(1f))
        Pill(item.unitId)
      }
      if (item.meaningCn.isNotBlank()) {
        Text(item.meaningCn, fontSize = 13.sp, color = MiaColors.ink2)
      }
      // The footer is left out only when there are no tags and showAdd is false; this screen
      // always passes showAdd = true.
      if (item.tags.isNotEmpty() || showAdd) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Show at most three tags
          item.tags.take(3).forEach { Pill(it) }
          if (showAdd) {
            Spacer(Modifier.weight(1f))
            // Once added is true, the button becomes plain text, so the same item cannot be added
            // again from this row.
            if (added) {
              Text(addedLabel, fontSize = 11.sp, color = MiaColors.ink4)
            } else {
              TextButton(onClick = onAdd) { Text(addLabel, fontSize = 12.sp) }
            }
          }
        }
      }
    }
  }
}
