/*
 * Loads an image picked by the user, asks the chat service to read it or to mark it as homework,
 * and can file the result in the error book. Every step writes a copied OcrUiState into one flow
 * that the screen observes. loadImage must succeed first, because analyze needs the Base64 image
 * it stores. saveAsError then needs the text that analyze has streamed into output.
 */
package com.mia.english.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.ChatStreamRequest
import com.mia.english.data.model.ErrorUploadRequest
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OcrViewModel(private val repo: MiaRepository) : ViewModel() {

    /**
     * Every update replaces the whole state with a copy, so fields that a step does not touch keep
     * their values.
     */
    private val _state = MutableStateFlow(OcrUiState())
    val state: StateFlow<OcrUiState> = _state.asStateFlow()

    /** 读取并压缩图片 */
    fun loadImage(ctx: Context, uri: Uri) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null, notice = null)
            // Decoding and compressing run on the IO dispatcher, and runCatching turns any thrown
            // exception into the failure branch below.
            val r = withContext(Dispatchers.IO) { runCatching { compress(ctx, uri) } }
            // Clearing output stops an old result from showing next to the new image.
            r.onSuccess { (bmp, b64) ->
                _state.value = _state.value.copy(
                    bitmap = bmp, imageBase64 = b64, busy = false, output = "")
            }
            r.onFailure {
                _state.value = _state.value.copy(busy = false, error = "图片读取失败：${it.message}")
            }
        }
    }

    /**
     * 识别
     * @param mode "correction"=批改作业，其它=读题
     * question 用专门 prompt，imageBase64 塞 images。
     */
    fun analyze(mode: String) {
        // If no image has been loaded, nothing is sent and only an error is shown.
        val b64 = _state.value.imageBase64
        if (b64 == null) {
            _state.value = _state.value.copy(error = "请先拍照或选择图片")
            return
        }
        val question = if (mode == "correction") {
            "请批改图片里的英语作业：逐条指出语法/拼写/用词错误，给出修改后的句子，最后用一句话总体评价。用中文说明，条目化，不要客套。"
        } else {
            "请识别图片里的英文内容：逐句列出英文原文，并给中文意思。若图片中没有英文，说明你看到的内容。"
        }
        _state.value = _state.value.copy(streaming = true, output = "", error = null)
        viewModelScope.launch {
            // Deltas collect here, and output gets the full text so far each time, not just the
            // newest piece.
            val sb = StringBuilder()
            try {
                repo.chatStream(
                    ChatStreamRequest(
                        question = question,
                        page = "doudou-ocr",
                        role = "user",
                        images = listOf(b64)
                    )
                ).collect { ev ->
                    when {
                        ev.type == "delta" && !ev.text.isNullOrEmpty() -> {
                            sb.append(ev.text)
                            _state.value = _state.value.copy(output = sb.toString())
                        }
                        ev.type == "progress" && ev.text != null ->
                            _state.value = _state.value.copy(notice = ev.text)
                        // Events carrying code 0 are ignored, while any other code sets an error,
                        // using the event's message if there is one.
                        ev.code != null -> {
                            if (ev.code != 0) {
                                _state.value = _state.value.copy(
                                    streaming = false, error = ev.message ?: "识别失败(${ev.code})")
                                return@collect
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(streaming = false, error = "识别失败：${e.message}")
                // Returning here skips the normal completion below, so a thrown stream neither
                // clears the notice nor reports learning.
                return@launch
            }
            _state.value = _state.value.copy(streaming = false, notice = null)
            // Learning is reported only when at least one delta arrived.
            if (sb.isNotEmpty()) repo.reportLearning("ocr", null, 1)
        }
    }

    /** 把当前识别/批改结果存入错题本，并关联知识点 */
    fun saveAsError(type: String = "other") {
        // Output is trimmed, so text made only of whitespace counts as no result.
        val text = _state.value.output.trim()
        if (text.isEmpty()) { _state.value = _state.value.copy(error = "还没有识别结果"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            // The text is cut to its first 1500 characters, and the image goes along if one is
            // loaded.
            val r = repo.uploadError(ErrorUploadRequest(
                text = text.take(1500),
                type = type,
                imageBase64 = _state.value.imageBase64
            ))
            when (r) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    busy = false,
                    notice = "已存入错题本 · 关联知识点 ${r.data.nodeIds.size} 个"
                )
                is DataResult.Failure -> _state.value = _state.value.copy(busy = false, error = r.message)
            }
        }
    }

    /**
     * Returns every field, including the bitmap and image, to the defaults of a new state.
     */
    fun reset() { _state.value = OcrUiState() }

    /** 缩放+压缩：长边限 1280px，JPEG q=80，生成 base64 */
    private fun compress(ctx: Context, uri: Uri): Pair<Bitmap, String> {
        val input = ctx.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("无法打开图片")
        val raw = input.use { BitmapFactory.decodeStream(it) } ?: throw IllegalStateException("图片解码失败")
        val maxSide = 1280
        // The long side is scaled down to 1280 and never scaled up. For example, 2560×1920 gives a
        // scale of 0.5 and a size of 1280×960. An image of 800×600 gives a scale of 1, so the
        // original bitmap is kept.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(raw.width, raw.height))
        val bmp = if (scale < 1f)
            Bitmap.createScaledBitmap(raw, (raw.width * scale).toInt(), (raw.height * scale).toInt(), true)
        else raw
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
        val b64 = Base64.getEncoder().encodeToString(out.toByteArray())
        // The decoded original is recycled only when a scaled copy replaced it. The returned
        // bitmap stays alive for display.
        if (bmp !== raw) raw.recycle()
        return bmp to b64
    }
}
