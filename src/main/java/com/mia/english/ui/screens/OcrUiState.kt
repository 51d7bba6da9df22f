package com.mia.english.ui.screens

import android.graphics.Bitmap

/** OCR 页 UI 状态 */
data class OcrUiState(
    val bitmap: Bitmap? = null,
    val imageBase64: String? = null,
    val streaming: Boolean = false,
    val output: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
