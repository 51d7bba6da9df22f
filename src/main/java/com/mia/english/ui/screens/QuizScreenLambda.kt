package com.mia.english.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// 重组回调：保存捕获的状态与参数，invoke 时转发到 QuizScreenKt 中生成的 lambda 体。
class `QuizScreenKt$$ExternalSyntheticLambda8`(
    val state: QuizUiState,
    val content: @Composable () -> Unit,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Forwards the captured values and changed, then the composer and p2, in this fixed order.
        `$r8$lambda$ma_suNHjRNpvemr_SmFwIXF3ULY`(
            state, content, onAction1, onAction2, onAction3, changed, p1, p2,
        )
    }
}
