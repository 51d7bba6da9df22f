/*
 * Shared Compose building blocks that give screens one look: a full-screen cream backdrop, a
 * bordered card, a small gold label, an outlined pill button, a title header and a blue shadow
 * modifier for small buttons. Every piece takes its colours from MiaColors, so changing that theme
 * object restyles all of them together. MiaTopBar builds on GoldTag, while MiaBackground and
 * MiaCard wrap caller content passed as a slot lambda. None of them holds state; each draws only
 * from its parameters.
 */
package com.mia.english.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mia.english.ui.theme.MiaColors

// Small buttons with BLUE shadow.
val SmallButtonBlueShadow = Color(0x33367BFF) // blue @ 20% alpha
/**
 * The shadow is drawn in the given shape, so callers should pass the button's own shape when its
 * corners differ from the 20.dp default, or the shadow outline won't follow the button's edges.
 */
fun Modifier.smallButtonShadow(shape: Shape = RoundedCornerShape(20.dp)) = this.shadow(
        elevation = 6.dp,
        shape = shape,
        ambientColor = SmallButtonBlueShadow,
        spotColor    = SmallButtonBlueShadow,
    )

@Composable
fun MiaBackground(content: @Composable () -> Unit) {
    // creamTop covers the whole screen behind the content.
    Box(Modifier.fillMaxSize().background(MiaColors.creamTop)) { content() }
}

@Composable
fun MiaCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Zero tonal elevation keeps the fill exactly MiaColors.card, with no surface tint.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MiaColors.card,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, MiaColors.line)
    ) { content() }
}

@Composable
fun GoldTag(text: String, modifier: Modifier = Modifier) {
    // Fill (14%) and border (35%) are two alphas of one gold, so changing gold retints both.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = MiaColors.gold.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, MiaColors.gold.copy(alpha = 0.35f)),
    ) {
        // The padding sets the pill's size around the text, so the tag grows with its label.
        Text(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            text = text,
            color = MiaColors.goldDeep,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Outlined pill button: card fill, ink border and ink text; greyed out when disabled.
 */
@Composable
fun MiaPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(24.dp)
    // All elevations are zero, so the button itself stays flat; any shadow has to come from the
    // caller's modifier, such as smallButtonShadow.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MiaColors.card,
            contentColor = MiaColors.ink,
            disabledContainerColor = MiaColors.creamBottom,
            disabledContentColor = MiaColors.ink4
        ),
        border = BorderStroke(1.5.dp, if (enabled) MiaColors.ink else MiaColors.ink4),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp, pressedElevation = 0.dp,
            disabledElevation = 0.dp
        ),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
        modifier = modifier
    ) {
        // The Text gets its colour set directly instead of taking contentColor from buttonColors,
        // so its enabled check must stay in step with the border colour above.
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
             color = if (enabled) MiaColors.ink else MiaColors.ink4)
    }
}

/**
 * Top bar: an optional gold tag above the title, stacked in a column.
 */
@Composable
fun MiaTopBar(
    title: String,
    tag: String? = null,
    modifier: Modifier = Modifier
) {
    Column(modifier) {
        // A null tag leaves just the title, while an empty string still draws an empty gold pill.
        if (tag != null) {
            GoldTag(tag)
        }
        Text(
            title,
            color = MiaColors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
