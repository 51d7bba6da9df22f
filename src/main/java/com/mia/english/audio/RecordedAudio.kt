/*
 * Holds one finished recording: its file, whole seconds, Base64 content and format label.
 */
package com.mia.english.audio

import java.io.File

data class RecordedAudio(
    val file: File,
    val durationSec: Int,
    val base64: String,
    val format: String = "m4a",
)
