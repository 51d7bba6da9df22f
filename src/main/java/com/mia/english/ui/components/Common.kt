/*
 * Shared Jetpack Compose pieces that screens build on: a header row, an error strip, metrics,
 * progress rows, pills, status dots, an empty-state hint, a score ring and a full-area overlay.
 * Each component is stateless: callers pass in values and callbacks, and nothing is remembered
 * between recompositions. Colors come only from the MiaColors and StatusDots theme objects.
 * Several components take nullable text or callbacks and leave out the related UI when they are
 * null, so callers switch parts off by passing null.
 */
package com.mia.english.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mia.english.ui.theme.MiaColors
import com.mia.english.ui.theme.StatusDots

@Composable
fun PageHeader(title: String, subtitle: String? = null, tag: String? = null, onBack: (() -> Unit)? = null) = Row(
    Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
) {
    // The round back button exists only when a callback is given, so the title then starts at the
    // left edge.
    if (onBack != null) {
        Surface(
            modifier = Modifier.size(34.dp).clickable { onBack() }, shape = CircleShape,
            color = MiaColors.card, border = BorderStroke(1.dp, MiaColors.line),
        ) { Box(contentAlignment = Alignment.Center) { Text("‹", fontSize = 20.sp, color = MiaColors.ink2) } }
    }
    // weight(1f) lets the title column take all leftover width, which pushes an optional tag to
    // the far right.
    Column(Modifier.weight(1f)) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = MiaColors.ink)
        if (subtitle != null) Text(subtitle, fontSize = 12.sp, color = MiaColors.ink4)
    }
    if (tag != null) GoldTag(tag)
}

/** 可点击错误条：消息为空时不渲染；可重试时点击触发重试。 */
@Composable
fun ErrorBar(message: String?, onRetry: (() -> Unit)? = null) {
    if (message.isNullOrBlank()) return
    // Clicks are enabled only when onRetry exists, so a bar without a retry action shows no ripple
    // and ignores taps.
    Surface(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = onRetry != null) { onRetry?.invoke() },
        shape = RoundedCornerShape(10.dp), color = MiaColors.error.copy(alpha = 0.08f),
    ) { Text(message, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 12.sp, color = MiaColors.errorText) }
}

/** 指标：主数值 + 单位 + 标题。 */
@Composable
fun Metric(title: String, value: String, unit: String = "", accent: Color = MiaColors.ink) = Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // Bottom alignment plus the unit's 2dp bottom padding keeps the small unit text near the
    // baseline of the larger value.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = accent)
        if (unit.isNotEmpty()) Text(unit, fontSize = 11.sp, color = MiaColors.ink4, modifier = Modifier.padding(start = 2.dp, bottom = 2.dp))
    }
    Text(title, fontSize = 11.sp, color = MiaColors.ink4)
}

/**
 * Shows a title, a done/target label with a unit suffix, and a bar. Both the label and the bar
 * turn to success colors once the target is reached.
 */
@Composable
fun TaskProgress(title: String, done: Int, target: Int, unit: String) {
    // The ratio is clamped to 0..1, and a non-positive target counts as complete. For example, 3/4
    // gives 0.75, 5/4 gives 1f, and 0/0 gives 1f.
    val p = if (target <= 0) 1f else (done.toFloat() / target).coerceIn(0f, 1f)
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(title, fontSize = 12.5.sp, color = MiaColors.ink2, modifier = Modifier.weight(1f))
            // The raw numbers are printed unclamped, so over-achievement reads like "5/4次" while
            // the bar stays full.
            Text("$done/$target$unit", fontSize = 11.sp, color = if (p >= 1f) MiaColors.successText else MiaColors.ink4)
        }
        LinearProgressIndicator(
            progress = { p }, modifier = Modifier.fillMaxWidth().height(6.dp).padding(top = 4.dp),
            color = if (p >= 1f) MiaColors.successDeep else MiaColors.gold, trackColor = MiaColors.line,
        )
    }
}

@Composable
fun Pill(text: String, color: Color = MiaColors.ink3, bg: Color = MiaColors.line.copy(alpha = 0.5f)) = Surface(
    shape = RoundedCornerShape(8.dp), color = bg,
) { Text(text, Modifier.padding(horizontal = 7.dp, vertical = 3.dp), fontSize = 10.sp, color = color) }

/** 圆形状态点。 */
@Composable
fun StatusDot(color: Color, size: Int = 6, modifier: Modifier = Modifier) = Box(
    modifier.size(size.dp).background(color, CircleShape),
)
/** 待掌握。 */
@Composable
fun StatusDotPending(size: Int = 6) = StatusDot(StatusDots.pending, size)
/** 易错。 */
@Composable
fun StatusDotError(size: Int = 6) = StatusDot(StatusDots.error, size)
/** 已掌握。 */
@Composable
fun StatusDotMastered(size: Int = 6) = StatusDot(StatusDots.mastered, size)

/**
 * Centered empty-state block with an emoji, a message and an optional action chip.
 */
@Composable
fun EmptyHint(text: String, action: String? = null, onAction: (() -> Unit)? = null) = Column(
    Modifier.fillMaxWidth().padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text("🐣", fontSize = 28.sp)
    Text(text, fontSize = 12.5.sp, color = MiaColors.ink4, modifier = Modifier.padding(top = 8.dp))
    // The chip appears only when both its label and its callback are non-null. Passing just one of
    // them hides it.
    if (action != null && onAction != null) Surface(
        shape = RoundedCornerShape(14.dp), color = MiaColors.gold.copy(alpha = 0.16f),
        modifier = Modifier.padding(top = 10.dp).clickable { onAction() },
    ) { Text(action, Modifier.padding(horizontal = 14.dp, vertical = 6.dp), fontSize = 12.sp,
        color = MiaColors.goldDeep, fontWeight = FontWeight.Bold) }
}

/** 带数字的得分环（按分数段染色） */
@Composable
fun ScoreCircle(score: Int, label: String, size: Int = 84) {
    val c = size.dp
    // Score bands: 85 and above is success, 70 to 84 is gold, and anything lower is error. So 85
    // is green, 84 is gold and 69 is red.
    val color = when { score >= 85 -> MiaColors.successDeep; score >= 70 -> MiaColors.gold; else -> MiaColors.errorDeep }
    Box(Modifier.size(c), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke width scales with the ring, at 9% of the smaller side. The default 84dp
            // size gives about 7.6dp.
            val sw = this.size.minDimension * 0.09f
            // The full grey circle is drawn first as the track, and the colored arc is then
            // painted over it.
            drawArc(MiaColors.line, -90f, 360f, false, style = Stroke(width = sw))
            // The arc starts at the top (-90°) and sweeps clockwise in proportion to the clamped
            // score. A score of 75 sweeps 270°. The centered number is not clamped, so 120 still
            // shows "120" above a full ring.
            drawArc(color, -90f, score.coerceIn(0, 100) / 100f * 360f, false, style = Stroke(width = sw, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$score", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = color)
            Text(label, fontSize = 10.sp, color = MiaColors.ink4)
        }
    }
}

/** 阻挡遮罩：show 为真时显示半透明遮罩和提示文字 */
@Composable
fun Blocking(show: Boolean, text: String = "处理中…") {
    // Returns before emitting anything, so the overlay costs nothing when it is hidden.
    if (!show) return
    // The overlay fills its parent and only covers content drawn before it. Place it as the last
    // child of a Box that spans the screen.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = MiaColors.card) {
            Text(text, Modifier.padding(horizontal = 20.dp, vertical = 14.dp), fontSize = 13.sp, color = MiaColors.ink2)
        }
    }
}
