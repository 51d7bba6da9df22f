/*
 * Draws a round button at the bottom-end corner that opens and closes a menu card of routes. One
 * remembered boolean, `on`, drives every part: the dimming scrim, the animated card and the
 * rotation of the button's glyph. Tapping the button flips it. Tapping the scrim clears it without
 * calling back. Tapping a menu row clears it and passes that entry's route to `onAction`.
 */
package com.mia.english.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mia.english.ui.navigation.FLOATING_MENU
import com.mia.english.ui.theme.MiaColors

/** 右下角悬浮球：点开展窗，含全功能入口。 */
@Composable
fun FloatingBall(
    modifier: Modifier = Modifier,
    onAction: (route: String) -> Unit,
) {
    // Open state lives only in this composition, so callers cannot open or close the menu from
    // outside; it resets to closed if the composable leaves the tree.
    var on by remember { mutableStateOf(false) }
    // Animates between 0 and 135 degrees on each toggle, turning the plus glyph into a diagonal
    // cross while the menu is open.
    val rotation by animateFloatAsState(if (on) 135f else 0f, label = "fab-rotate")

    Box(modifier) {
        // Declared before the Column, so the scrim sits beneath the menu and button and only
        // catches taps outside them. It fills only the Box's bounds, which come from the caller's
        // `modifier`.
        if (on) {
            // 遮罩：点空白关闭
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MiaColors.ink.copy(alpha = 0.28f))
                    .clickable { on = false },
            )
        }

        // The card is placed before the button, so it stacks above it. Once the exit animation
        // ends, the hidden card takes no space and the button rests at the corner.
        Column(Modifier.align(Alignment.BottomEnd), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            AnimatedVisibility(
                visible = on,
                enter = fadeIn() + scaleIn(initialScale = 0.85f),
                exit  = fadeOut() + scaleOut(targetScale = 0.85f),
            ) {
                // The bottom padding leaves a 14dp gap above the button. The width is 62% of the
                // width available, so 360dp gives about 223dp.
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = MiaColors.card,
                    shadowElevation = 10.dp,
                    border = BorderStroke(1.dp, MiaColors.gold.copy(alpha = 0.35f)),
                    modifier = Modifier.padding(bottom = 14.dp).fillMaxWidth(0.62f),
                ) {
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text(
                            "Mia 全功能",
                            color = MiaColors.goldDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                        // Rows follow FLOATING_MENU's order. Each click closes the menu before
                        // calling `onAction`, so the card starts its exit even when the callback
                        // navigates away.
                        FLOATING_MENU.forEach { m ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { on = false; onAction(m.route) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Text(m.emoji, fontSize = 16.sp)
                                Text(m.label, color = MiaColors.ink2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }

            // 主按钮
            Surface(
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 8.dp,
                border = BorderStroke(1.5.dp, MiaColors.ink),
                modifier = Modifier.size(54.dp).clickable { on = !on },
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Only the glyph rotates; the circle and its border stay still.
                    Text("✚", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                        color = MiaColors.ink, modifier = Modifier.rotate(rotation))
                }
            }
        }
    }
}
