package com.mia.english.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// List item that shows the quiz entry card for the current quiz cards.
internal fun quizEntryItem(
    vm: VoiceChatViewModel,
    state: State<VoiceUiState>
): @Composable LazyItemScope.() -> Unit = {
    val quizCards = state.value.quizCards
    QuizEntryCard(quizCards, onOpenQuiz = { vm.openQuiz() })
}
