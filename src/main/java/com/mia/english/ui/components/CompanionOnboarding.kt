/*
 * Runs a five-step dialog that collects a name for the learning companion, the child's name and an
 * optional grade, then saves them. CompanionOnboarding keeps the current step and the typed text
 * as remembered state. The step picks the title and body, and the Back and Next buttons move it
 * between 0 and 4. NameField caps each input at 12 characters, and StepBtn draws the buttons. On
 * the last step the trimmed names, with defaults filled in for blanks, are saved through
 * CompanionPrefs in a coroutine, and onDone runs after saveNaming returns.
 */
package com.mia.english.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.mia.english.R
import com.mia.english.data.network.CompanionPrefs
import com.mia.english.ui.theme.MiaColors
import kotlinx.coroutines.launch

/**
 * 伙伴起名对话。
 *   step0  欢迎 + 让小朋友给伙伴起名
 *   step1  伙伴起名输入（默认"小精灵"）
 *   step2  确认伙伴叫 X，问小朋友想被叫什么
 *   step3  孩子起名输入（默认"宝贝"）
 *   step4  确认并结成伙伴
 */
@Composable
fun CompanionOnboarding(
    store: CompanionPrefs,
    onDone: (companion: String, child: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // step stays within 0..4 because Back is shown only above 0 and Next only below 4. Since these
    // use remember rather than rememberSaveable, all four values reset if the composition is
    // recreated.
    var step by remember { mutableIntStateOf(0) }
    var companion by remember { mutableStateOf("") }
    var child by remember { mutableStateOf("") }
    // grade is never trimmed or defaulted, so it reaches saveNaming exactly as typed, possibly
    // empty.
    var grade by remember { mutableStateOf("") }
    // This scope is tied to the dialog's composition, so the save coroutine is cancelled if the
    // dialog leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    // Dismissing the dialog, for example by tapping outside it, calls onDismiss and saves nothing.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MiaColors.card,
            border = BorderStroke(1.5.dp, MiaColors.gold.copy(alpha = 0.35f)),
        ) {
            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.drawable.sprite_96_simple),
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // Every step above 3 falls into else, which in practice is only step 4.
                    val title = when (step) {
                        0 -> "你好呀！"
                        1 -> "给你起个名字吧"
                        2 -> "记住啦"
                        3 -> "我也想认识你"
                        else -> "我们结伴啦"
                    }
                    Text(text = title, color = MiaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }

                when (step) {
                    0 -> {
                        Text("我是你的学习小伙伴，会一直陪着你学英语。", color = MiaColors.ink2, fontSize = 13.sp)
                        Text("我还没有名字，你能帮我起一个吗？", color = MiaColors.ink2, fontSize = 13.sp)
                    }
                    1 -> {
                        Text("想叫我什么都可以，好记、你喜欢就行。", color = MiaColors.ink2, fontSize = 13.sp)
                        NameField(companion, { companion = it }, label = "给我起的名字")
                    }
                    2 -> {
                        // trim drops surrounding spaces, so " 小星 " is shown as 小星. The fallback
                        // matches the default that Next writes into a blank companion name.
                        val show = companion.trim().ifEmpty { "小精灵" }
                        Text("太好啦！以后我就叫「$show」。", color = MiaColors.ink2, fontSize = 13.sp)
                        Text("那你呢？告诉我你的名字，我也好叫你。", color = MiaColors.ink2, fontSize = 13.sp)
                    }
                    3 -> {
                        Text("你叫什么名字呀？", color = MiaColors.ink2, fontSize = 13.sp)
                        NameField(child, { child = it }, label = "你的名字")
                        // The Number keyboard is only a layout hint. NameField still accepts any
                        // characters, up to 12.
                        NameField(grade, { grade = it }, label = "你的年级（选填）", keyboard = KeyboardType.Number)
                    }
                    else -> {
                        val cn = companion.trim().ifEmpty { "小精灵" }
                        val ch = child.trim().ifEmpty { "宝贝" }
                        Text("我叫「$cn」，你叫「$ch」。", color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("从今天起，我们一起把英语学好，慢慢来，一点一点进步。", color = MiaColors.ink2, fontSize = 13.sp)
                    }
                }

                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // The counter is one-based, so step 0 shows "1 / 5" and step 4 shows "5 / 5".
                    Text("${step + 1} / 5", color = MiaColors.ink4, fontSize = 11.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        if (step > 0) {
                            StepBtn(text = "上一步", secondary = true, onClick = { step-- })
                        }
                        if (step < 4) {
                            // At steps 1 and 3, Next writes the default into a blank name before
                            // advancing. If the user goes back, the field then shows "小精灵" or "宝贝"
                            // instead of being empty.
                            StepBtn(text = "下一步", secondary = false, onClick = {
                                if (step == 1 && companion.isBlank()) companion = "小精灵"
                                if (step == 3 && child.isBlank()) child = "宝贝"
                                step++
                            })
                        } else {
                            // Names are trimmed, defaulted and then cut with take(12), so a name
                            // of only spaces becomes the default. The take only matters if a value
                            // is longer than NameField allows. saveNaming runs before onDone in
                            // the same coroutine, so if the save throws, onDone is not called.
                            StepBtn(text = "结成伙伴", secondary = false, onClick = {
                                val cnFinal = companion.trim().ifEmpty { "小精灵" }.take(12)
                                val chFinal = child.trim().ifEmpty { "宝贝" }.take(12)
                                scope.launch {
                                    store.saveNaming(cnFinal, chFinal, grade)
                                    onDone(cnFinal, chFinal)
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NameField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= 12) onChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MiaColors.gold,
            focusedLabelColor = MiaColors.goldDeep,
            cursorColor = MiaColors.gold,
        ),
    )
}

@Composable
internal fun StepBtn(text: String, secondary: Boolean = false, onClick: () -> Unit) {
    // secondary chooses a half-transparent line-colour fill with ink2 text; otherwise the fill is
    // gold with white text. The whole rounded surface, including its padding, receives clicks.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (secondary) MiaColors.line.copy(alpha = 0.5f) else MiaColors.gold,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = if (secondary) MiaColors.ink2 else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
