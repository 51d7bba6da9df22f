/*
 * Keeps one app-wide sprite state that speech, thinking and reaction events overwrite, exposed
 * read-only as a StateFlow.
 */
package com.mia.english.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CompanionHub {
    /**
     * Starts at IDLE; onSpeechDone and onIdle both reset to it, and collectors see no new emission
     * when the value is unchanged.
     */
    private val _state = MutableStateFlow(SpriteState.IDLE)
    val state: StateFlow<SpriteState> = _state.asStateFlow()

    fun onSpeaking() { _state.value = SpriteState.TALKING }
    fun onSpeechDone() { _state.value = SpriteState.IDLE }
    fun onThinking() { _state.value = SpriteState.THINKING }
    fun onHappy() { _state.value = SpriteState.HAPPY }
    fun onIdle() { _state.value = SpriteState.IDLE }
}
