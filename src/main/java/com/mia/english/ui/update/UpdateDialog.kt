/*
 * Shows a modal prompt about a newer app version, driven entirely by an UpdateViewModel.UiState
 * and two callbacks, and holds no state of its own. The state's mustUpdate and canDownload flags
 * pick the title, whether back or outside taps close it, which confirm button appears, and whether
 * a "later" button exists.
 */
package com.mia.english.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mia.english.ui.theme.MiaColors

@Composable
fun UpdateDialog(
    state: UpdateViewModel.UiState,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
) {
    // Returning early means nothing is composed and state.latest is never read while the dialog is
    // hidden.
    if (!state.dialogVisible) return
    val info = state.latest

    // When mustUpdate is true, back presses and outside taps are ignored, so only a button can end
    // the dialog.
    AlertDialog(
        onDismissRequest = { if (!state.mustUpdate) onDismiss() },
        title = {
            Text(
                text = if (state.mustUpdate) "需要更新才能继续使用" else "发现新版本",
                color = MiaColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                // A blank current version shows as "?", so "" with latest "1.2" renders "v? →
                // v1.2".
                Text(
                    text = "v${state.currentVersionName.ifBlank { "?" }} → v${info.versionName}",
                    color = MiaColors.ink4, fontSize = 13.sp,
                )
                // Blank notes skip both the spacer and the text, so no empty gap is left.
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = info.notes,
                        color = MiaColors.ink3, fontSize = 14.sp, lineHeight = 21.sp,
                    )
                }
                // With no download available, a shaded note says the package address is not
                // configured and to ask the teacher.
                if (!state.canDownload) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth()
                            .background(MiaColors.creamBottom, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        Text("更新包地址尚未配置，请联系老师获取新版本",
                            color = MiaColors.ink3, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
            }
        },
        confirmButton = {
            if (state.canDownload) {
                TextButton(onClick = onUpdate) { Text("立即更新") }
            } else {
                // Without a download, the only button dismisses, even when mustUpdate is true.
                TextButton(onClick = onDismiss) { Text("知道了") }
            }
        },
        // No dismiss button at all when the update is mandatory or cannot be downloaded.
        dismissButton = if (state.canDownload && !state.mustUpdate) {
            {
                TextButton(onClick = onDismiss) { Text("稍后再说") }
            }
        } else null,
        containerColor = MiaColors.card,
    )
}
