/*
 * Maps the pronunciation screen state to a Mia expression by checking the flags in priority order.
 */
package com.mia.english.ui.screens

import com.mia.english.ui.components.MiaMood

/** 发音页 Mia 表情：评测中=THINKING，录音中=NEUTRAL，播放中=TALKING，80 分及以上=HAPPY，其余有结果=ENCOURAGE，无结果=NEUTRAL。 */
fun pronounceMiaMood(s: PronounceUiState): MiaMood = when {
    s.busy -> MiaMood.THINKING
    s.recording -> MiaMood.NEUTRAL
    s.playing -> MiaMood.TALKING
    // The first match wins, so busy with a result still gives THINKING.
    s.result != null && s.result.overall >= PronounceViewModel.SCORE_HAPPY -> MiaMood.HAPPY
    s.result != null -> MiaMood.ENCOURAGE
    else -> MiaMood.NEUTRAL
}
