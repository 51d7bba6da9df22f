/*
 * Draws the home companion card: the companion's name with a small rename button, a round tappable
 * sprite, a message bubble and a full-width start button, stacked and centred in one bordered
 * card. The sprite animates from a local copy of CompanionHub.state. The card keeps the local copy
 * so that a finished one-shot animation can return to IDLE without changing the hub. The bubble
 * text comes from pushMessage, which picks one line from the learning data passed in. Taps are
 * passed straight to the caller's onRename, onTapTalk and onStartToday callbacks.
 */
package com.mia.english.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mia.english.ui.theme.MiaColors

// 首页陪伴卡片：小主名 + ✎ 改名、可点击的 sprite、消息气泡与「开始今天的学习」主按钮。
@Composable
fun HomeCompanionStage(
    companionName: String?,
    childName: String?,
    weakNames: List<String>,
    dueReviews: Int,
    nextUnit: Int?,
    onRename: () -> Unit,
    onTapTalk: () -> Unit,
    onStartToday: () -> Unit,
    modifier: Modifier = Modifier
) {
    // sprite 自己的状态：默认 IDLE，跟随 CompanionHub 的状态，动画收尾→IDLE
    var spriteState by remember { mutableStateOf(SpriteState.IDLE) }
    // The effect restarts only when hubState changes value, so a repeat of the same hub state does
    // not replay the sprite after onOneShotFinished has reset it to IDLE.
    val hubState by CompanionHub.state.collectAsState()
    // The effect also runs on first composition, so the initial IDLE is replaced at once by
    // whatever state the hub already holds.
    LaunchedEffect(hubState) {
        spriteState = hubState
    }

    // Only this outer card receives the caller's modifier; every inner element builds its own
    // Modifier, so caller sizing or padding affects the card as a whole.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MiaColors.card,
        border = BorderStroke(1.dp, MiaColors.gold.copy(alpha = 0.28f))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 顶部：小主名居中 + ✎ 改名
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // A null, empty or whitespace-only companionName all fall back to the default
                // name, so the header never shows an empty label.
                val cn = companionName?.takeIf { it.isNotBlank() } ?: "小精灵"
                Text(
                    text = cn,
                    color = MiaColors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The whole 24dp circle is the tap target for onRename, not just the pencil glyph
                // inside it.
                Surface(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(24.dp)
                        .clickable { onRename() },
                    shape = CircleShape,
                    color = MiaColors.gold.copy(alpha = 0.14f),
                    border = BorderStroke(1.dp, MiaColors.gold.copy(alpha = 0.35f))
                ) {
                    Text(text = "✎")
                }
            }

            // sprite：140dp 圆形容器（裁剪 + 接收点击），点击整圈触发说话
            Box(
                modifier = Modifier
                    .size(140.dp)
                    .clip(CircleShape)
                    .clickable { onTapTalk() },
                contentAlignment = Alignment.Center
            ) {
                // onOneShotFinished resets only the local state, not CompanionHub, so the sprite
                // stays IDLE until the hub emits a different state.
                AnimatedSprite(
                    state = spriteState,
                    modifier = Modifier.size(140.dp).clip(CircleShape),
                    contentScale = ContentScale.Fit,
                    onOneShotFinished = { spriteState = SpriteState.IDLE }
                )
            }

            // 消息气泡
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MiaColors.creamBottom,
                border = BorderStroke(1.dp, MiaColors.gold.copy(alpha = 0.28f))
            ) {
                // The message is rebuilt on every recomposition of this bubble from the current
                // arguments, so new counts or weak items show up without any extra state.
                val msg = pushMessage(companionName, childName, weakNames, dueReviews, nextUnit)
                Text(
                    text = msg,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    color = MiaColors.ink2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Start,
                    lineHeight = 19.sp
                )
            }

            // 主按钮
            MiaPrimaryButton(
                text = "开始今天的学习",
                modifier = Modifier.fillMaxWidth(),
                onClick = onStartToday
            )
        }
    }
}

/**
 * 根据弱项、待复习题数和下一单元拼一句引导语。
 */
private fun pushMessage(
    companionName: String?,
    childName: String?,
    weakNames: List<String>,
    dueReviews: Int,
    nextUnit: Int?
): String {
    // Blank names are treated like null, so "  " yields no prefix rather than a stray comma.
    val name = childName?.takeIf { it.isNotBlank() }
    val prefix = if (name != null) "$name，" else ""
    // Branches are checked in priority order, and only the first match is used. For example,
    // weakNames = [], dueReviews = 3 and nextUnit = 5 gives the review line with 3. Any non-empty
    // weakNames wins even when reviews are due.
    return when {
        weakNames.isNotEmpty() -> {
            // At most two weak items are named, joined by 和. For example, ["A","B","C"] becomes
            // "A和B", and a single item appears alone with no joiner.
            val w = weakNames.take(2).joinToString("和")
            "${prefix}今天咱们重点补一下「$w」，练完这块就更稳啦。"
        }
        // Zero or negative counts skip this branch and fall through to the next-unit or generic
        // message.
        dueReviews > 0 -> {
            "${prefix}你有 $dueReviews 道题到复习时间了，先复习再学新的，记得更牢。"
        }
        // Only whether nextUnit is present matters here; its number does not appear in the text.
        nextUnit != null -> {
            "${prefix}今天可以预习下一单元啦，我陪你先看看要学什么。"
        }
        else -> {
            "${prefix}今天也一起加油呀，我会一直陪着你的。"
        }
    }
}
