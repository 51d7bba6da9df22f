package com.mia.english.ui.screens

import com.mia.english.data.model.ChatMessage
import com.mia.english.data.model.QuizCardDto

/**
 * 陪练语音对话的运行期状态。
 *  - [messages]：当前会话的消息列表
 *  - [recording]：麦克风是否正在录音
 *  - [busy] / [streaming]：回复生成中标记与流式文本累积
 *  - [error]：错误提示
 *  - [autoSpeak]：是否自动朗读助手消息
 *  - [transcribedDraft]：语音识别得到的文本草稿
 *  - [quizCards] / [quizActive] / [quizSourceIntent]：题卡互动状态
 */
data class VoiceUiState(
    val messages: List<ChatMessage> = emptyList(),
    val recording: Boolean = false,
    val busy: Boolean = false,
    val streaming: String = "",
    val error: String? = null,
    val autoSpeak: Boolean = true,
    val transcribedDraft: String? = null,
    /** 当前题卡列表。 */
    val quizCards: List<QuizCardDto> = emptyList(),
    /** 当前是否处于答题状态。 */
    val quizActive: Boolean = false,
    /** 题卡对应的意图；本 UI 状态仅承载值。 */
    val quizSourceIntent: String = "",
)
