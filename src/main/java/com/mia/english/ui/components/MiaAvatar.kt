/*
 * Draws the tutor Mia as Compose UI: a circular avatar whose picture follows a MiaMood, a card
 * that pairs that avatar with a title and message, and a fixed companion image. moodRes turns a
 * mood into a drawable, and MiaAvatar loads it inside a clipped, gold-tinted circle. MiaSay reuses
 * MiaAvatar at size 40, and talkFrameOrFallback chooses the mood frame to show while talking.
 */
package com.mia.english.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mia.english.R
import com.mia.english.ui.theme.MiaColors

/**
 * With no else branch, this when must cover every MiaMood value, so a new mood needs a drawable
 * here before the code compiles.
 */
private fun moodRes(mood: MiaMood): Int = when (mood) {
    MiaMood.NEUTRAL -> R.drawable.mia_neutral
    MiaMood.HALF -> R.drawable.mia_half
    MiaMood.TALKING -> R.drawable.mia_talking
    MiaMood.WIDE -> R.drawable.mia_wide
    MiaMood.HAPPY -> R.drawable.mia_happy
    MiaMood.ENCOURAGE -> R.drawable.mia_encourage
    MiaMood.THINKING -> R.drawable.mia_thinking
}

/** 说话帧：HALF / WIDE 保持不变，其余回退到 TALKING */
fun talkFrameOrFallback(mood: MiaMood): MiaMood = when (mood) {
    // For example, HAPPY, THINKING and NEUTRAL all become TALKING, while HALF stays HALF.
    MiaMood.HALF, MiaMood.WIDE -> mood
    else -> MiaMood.TALKING
}

/** mood-driven 圆形头像（CircleShape 裁剪，金色浅底） */
@Composable
fun MiaAvatar(mood: MiaMood = MiaMood.NEUTRAL, size: Int = 44, modifier: Modifier = Modifier) {
    // size is taken as dp and is used for both the box and the image; for example, 44 gives a
    // 44.dp circle.
    Box(
        modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MiaColors.goldLight.copy(alpha = .55f)),
        contentAlignment = Alignment.Center
    ) {
        // Fit keeps the whole drawable inside the circle, so art that is not square leaves the
        // gold background showing at the edges.
        Image(
            painter = painterResource(moodRes(mood)),
            contentDescription = "Mia 老师",
            modifier = Modifier
                .size(size.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Fit
        )
    }
}

/** 气泡形式：左侧圆形头像 + 文字 */
@Composable
fun MiaSay(text: String, mood: MiaMood = MiaMood.NEUTRAL, title: String = "Mia 老师", modifier: Modifier = Modifier) {
    // The caller's modifier gets fillMaxWidth added, so the card spans the available width.
    MiaCard(modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MiaAvatar(mood, 40)
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = MiaColors.ink4, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(text, color = MiaColors.ink2, fontSize = 13.sp)
            }
        }
    }
}

/** 品牌陪伴圆形头像（mia_companion_48 资源） */
@Composable
fun MiaCompanion(size: Int = 48, modifier: Modifier = Modifier) {
    // Unlike MiaAvatar, this uses Crop with no background box, so the image fills the whole circle
    // and its edges are trimmed.
    Image(
        painter = painterResource(R.drawable.mia_companion_48),
        contentDescription = "Mia 陪你学",
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}
