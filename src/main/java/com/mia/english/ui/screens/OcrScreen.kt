/*
 * Lets the user take a photo or pick one from the gallery, loads it into OcrViewModel, then runs
 * analysis in OCR or correction mode and shows the streamed result. The UI reads everything from
 * vm.state and sends each action to a view-model method: loadImage, analyze, saveAsError or reset.
 * For the camera, the permission is checked first, then a cache-file URI is made through
 * FileProvider and stored in pendingCamera before TakePicture launches. Its callback loads that
 * URI only on success. The result card shows while streaming or once there is output, and the
 * follow-up buttons appear only after streaming ends with text.
 */
package com.mia.english.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.di.Locator
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.theme.MiaColors
import java.io.File

@Composable
fun OcrScreen(mode: String = "ocr", onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    // The factory builds OcrViewModel with the repository taken from Locator. viewModel() calls it
    // only when this owner has no instance yet, so recompositions reuse the same view model. The
    // unchecked cast holds because only OcrViewModel is requested here.
    val vm: OcrViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            OcrViewModel(Locator.container().doudouRepository) as T
    })
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current
    // TakePicture reports only a Boolean, so the target URI is kept here for its callback to load.
    // It is set before each launch, and saved so that it outlives a recreation while the camera is
    // open.
    var pendingCamera by rememberSaveable { mutableStateOf<Uri?>(null) }

    // The picker returns null when the user backs out, and then nothing is loaded, so any earlier
    // image and output stay on screen.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) vm.loadImage(ctx, uri) }

    // When ok is false (capture cancelled or failed), the state is left as it was. pendingCamera
    // is not cleared, but the next launch overwrites it.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) pendingCamera?.let { vm.loadImage(ctx, it) }
    }
    // This runs only when the camera permission was missing at click time. If it is granted, the
    // callback repeats the button's camera launch, so one tap still ends in the camera. If it is
    // denied, nothing happens.
    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The millisecond timestamp gives each capture its own file in cacheDir. The authority
            // must match a FileProvider declared for this package, or getUriForFile throws.
            val f = File(ctx.cacheDir, "ocr_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            pendingCamera = uri
            takePicture.launch(uri)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Any mode other than "correction", including the default "ocr", gets the OCR wording. The
        // same mode string is passed on to analyze.
        val title = if (mode == "correction") "作业批改" else "拍照 OCR"
        val sub = if (mode == "correction") "拍照上传 · 语法纠错 · 逐句修改" else "拍课本/作业，自动识别文字"
        PageHeader(title, sub, tag = "AI 多模态", onBack = onBack)
        ErrorBar(state.error)
        state.notice?.let { Pill(it, MiaColors.goldDeep, MiaColors.gold.copy(alpha = 0.14f)) }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            MiaPrimaryButton("拍照", modifier = Modifier.weight(1f)) {
                // The permission is checked on each click rather than remembered, so a permission
                // revoked in settings sends the user through the request launcher again.
                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) {
                    val f = File(ctx.cacheDir, "ocr_${System.currentTimeMillis()}.jpg")
                    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
                    pendingCamera = uri
                    takePicture.launch(uri)
                } else requestCameraPermission.launch(Manifest.permission.CAMERA)
            }
            MiaPrimaryButton("从相册选", modifier = Modifier.weight(1f)) {
                pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }

        // The analyze button appears only after an image has loaded. It is disabled while
        // streaming, so a second analysis cannot start while output is still arriving.
        state.bitmap?.let { b ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Image(
                    bitmap = b.asImageBitmap(),
                    contentDescription = "待识别图片",
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                )
            }
            MiaPrimaryButton(
                text = if (state.streaming) "识别中…" else if (mode == "correction") "开始批改" else "识别文字",
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !state.streaming,
            ) { vm.analyze(mode) }
        }

        // The card appears as soon as streaming starts and shows "…" until the first text arrives.
        // If output is empty and streaming is false, the card is hidden.
        if (state.output.isNotEmpty() || state.streaming) {
            MiaCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("识别 / 批改结果", color = MiaColors.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        if (state.streaming) Pill("生成中…")
                    }
                    Text(
                        text = state.output.ifEmpty { "…" },
                        color = MiaColors.ink2, fontSize = 13.sp, lineHeight = 21.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
            // For example, while streaming with partial output the card shows but these buttons do
            // not. Once streaming ends with text, both buttons appear.
            if (!state.streaming && state.output.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    MiaPrimaryButton("存为错题", modifier = Modifier.weight(1f)) { vm.saveAsError() }
                    MiaPrimaryButton("重新来一张", modifier = Modifier.weight(1f)) { vm.reset() }
                }
            }
        }
        // This fixed 90dp empty box leaves space after the last row at the end of the scrolling
        // column.
        Box(modifier = Modifier.height(90.dp))
    }
}
