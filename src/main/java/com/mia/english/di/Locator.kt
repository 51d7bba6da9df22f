/*
 * Holds the one installed AppContainer and hands out its context, new recorders and new TTS
 * engines; every call fails until install has run.
 */
package com.mia.english.di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mia.english.audio.AudioRecorder
import com.mia.english.audio.SystemTts
import com.mia.english.ui.components.CompanionHub

object Locator {
    /**
     * Volatile so a container installed on one thread is seen by reads on other threads.
     */
    @Volatile private var containerRef: AppContainer? = null

    fun install(container: AppContainer) {
        containerRef = container
    }

    /**
     * Throws IllegalStateException from check if install has not been called yet.
     */
    fun require(): AppContainer {
        check(containerRef != null) {
            "Locator 未初始化：请确认 MiaApp.onCreate 调用了 Locator.install(container)"
        }
        return containerRef!!
    }

    fun container(): AppContainer = require()

    fun context(): Context = require().application

    fun newRecorder(): AudioRecorder = AudioRecorder(context())

    /**
     * Each call builds a fresh SystemTts wired so speech start and end switch CompanionHub between
     * TALKING and IDLE.
     */
    fun newTts(): SystemTts = SystemTts(context()).apply {
        setOnUtteranceState { speaking ->
            if (speaking) CompanionHub.onSpeaking() else CompanionHub.onSpeechDone()
        }
    }
}

/**
 * The factory ignores the requested class and returns whatever create builds, cast unchecked, so a
 * wrong type fails only where the result is used.
 */
fun <VM : ViewModel> vmFactory(create: () -> VM): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }
}
