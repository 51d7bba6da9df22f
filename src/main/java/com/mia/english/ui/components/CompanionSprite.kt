/*
 * Draws a floating companion sprite over its container that the user can drag, tap to toggle a
 * greeting bubble, and long-press to shrink into a small bean or restore. When first composed, it
 * reads the names and the onboarding flag from CompanionStore and opens the onboarding overlay
 * only if that flag is false; finishing the overlay feeds the names back into the greeting and
 * plays HAPPY. spriteState is written by CompanionHub pushes, by taps (TALKING), by onboarding
 * (HAPPY) and by AnimatedSprite's one-shot callback (IDLE), and the last write wins. The sprite
 * and its bubble share one unclamped pixel offset, which is clamped only when they are placed.
 */
package com.mia.english.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mia.english.R
import com.mia.english.data.network.CompanionStore
import com.mia.english.ui.theme.MiaColors
import kotlin.math.roundToInt

/**
 * The greeting is picked by greetingIndex modulo the list size, and greetingText may swap entry 0
 * for a line that uses the child's name.
 */
private val DEFAULT_GREETINGS = listOf(
    "我在呢，今天也一起加油呀",
    "学一点、记一点，慢慢就都会啦",
    "有不会的随时点我，陪你一起看",
    "你今天做得很好，继续保持",
    "先休息一下也没关系，我在"
)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CompanionSprite(
    autoCollapse: Boolean = false,
    modifier: Modifier = Modifier
) {
    // All of this state is held by remember, so it resets whenever the composable leaves and
    // re-enters composition.
    var collapsed by remember { mutableStateOf(false) }
    var bubbleVisible by remember { mutableStateOf(false) }
    // Starts at 0, but the first tap advances it before showing, so taps show entries 1, 2, 3, 4,
    // then 0; closing the bubble leaves the index unchanged.
    var greetingIndex by remember { mutableIntStateOf(0) }
    var spriteState by remember { mutableStateOf(SpriteState.IDLE) }

    // Onboarding — load persisted companion state
    val ctx = LocalContext.current
    // remember has no key, so the store is looked up once per composition instance.
    val companionStore = remember { CompanionStore.get(ctx) }
    var companionName by remember { mutableStateOf<String?>(null) }
    var childName by remember { mutableStateOf<String?>(null) }
    // null means the flag has not been read yet, which keeps the overlay hidden until the read
    // finishes; until then the names are also null, so greetings use the base text.
    var onboardingDone by remember { mutableStateOf<Boolean?>(null) }
    var showOnboarding by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once on entry and is not repeated after onboarding is dismissed.
    LaunchedEffect(Unit) {
        companionName = companionStore.companionName()
        childName = companionStore.childName()
        onboardingDone = companionStore.onboarded()
        // Comparing with false leaves null (not loaded) out, so only an explicit false opens
        // onboarding.
        if (onboardingDone == false) showOnboarding = true
    }

    // Subscribe to external state pushes from CompanionHub
    val hubState by CompanionHub.state.collectAsState()
    // The effect restarts only when hubState changes, so a local change such as TALKING from a tap
    // stays until the hub's value changes or a one-shot callback resets it.
    LaunchedEffect(hubState) {
        spriteState = hubState
    }

    // Drag state
    var offsetX by remember { mutableFloatStateOf(-1f) }
    // Both offsets start at -1 and are overwritten by the first-layout block below before any use;
    // the initialized flag, not the -1, marks whether that has happened.
    var offsetY by remember { mutableFloatStateOf(-1f) }
    var initialized by remember { mutableStateOf(false) }
    val density = LocalDensity.current

    BoxWithConstraints(modifier = modifier) {
        val maxW = constraints.maxWidth.toFloat()
        val maxH = constraints.maxHeight.toFloat()
        val fullSizePx = with(density) { 56.dp.toPx() }
        val beanSizePx = with(density) { 30.dp.toPx() }
        val marginPx = with(density) { 12.dp.toPx() }
        // Switches at once on collapse while animSize animates, so clamping and bubble centring
        // use the target size.
        val sizePx = if (collapsed) beanSizePx else fullSizePx

        // Place the sprite near the right edge once the available size is known
        if (!initialized && maxW > 0f) {
            // For example, with a width of 1080 px at density 2.75, fullSizePx is 154 and marginPx
            // is 33, giving offsetX = 1080 - 154 - 33 = 893; Y starts at 60% of the height.
            offsetX = maxW - sizePx - marginPx
            offsetY = maxH * 0.6f
            // Never reset, so a later container resize does not reposition the sprite; only the
            // clamp keeps it inside.
            initialized = true
        }

        // Uses the same 30/56 dp values as beanSizePx/fullSizePx so the drawn size settles on the
        // size used for clamping.
        val animSize by animateDpAsState(
            targetValue = if (collapsed) 30.dp else 56.dp,
            label = "sprite-size"
        )
        val animAlpha by animateFloatAsState(
            targetValue = if (collapsed) 0.9f else 1f,
            label = "sprite-alpha"
        )

        // Breath bob for IDLE
        val breathTransition = rememberInfiniteTransition(label = "sprite-breath")
        // Swings between 0 and -3 over 1300 ms each way and reverses, so the sprite moves up by 3
        // dp and back.
        val breathRaw by breathTransition.animateFloat(
            initialValue = 0f,
            targetValue = -3f,
            animationSpec = infiniteRepeatable(
                animation = tween(1300, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "breath-y"
        )
        // Smoothing the raw value means that leaving IDLE or collapsing eases the sprite back to 0
        // rather than snapping.
        val animBreath by animateDpAsState(
            targetValue = if (spriteState == SpriteState.IDLE && !collapsed) breathRaw.dp else 0.dp,
            label = "breath-smoothed"
        )

        // The clamp is applied only where the sprite and its bubble are placed, and the stored
        // offsets are never clamped. A drag past an edge keeps adding to offsetX/offsetY, so the
        // extra must be dragged back before the sprite moves again. coerceAtLeast keeps the upper
        // bound at or above marginPx; otherwise a container narrower than size plus two margins
        // gives coerceIn a max below its min, and it throws.
        fun spriteX() = offsetX.coerceIn(marginPx, (maxW - sizePx - marginPx).coerceAtLeast(marginPx))
        fun spriteY() = offsetY.coerceIn(marginPx, (maxH - sizePx - marginPx).coerceAtLeast(marginPx))

        Box(
            modifier = Modifier
                .offset {
                    // The lambda form reads the offsets during placement, so a drag moves the
                    // sprite by relayout alone.
                    IntOffset(x = spriteX().roundToInt(), y = spriteY().roundToInt())
                }
                .size(animSize)
        ) {
            // Sprite circle (56dp full / 30dp collapsed)
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = animBreath)
                    .size(animSize)
                    .clip(CircleShape)
                    .background(Color.White, CircleShape)
                    .shadow(8.dp, CircleShape)
                    .pointerInput(Unit) {
                        // Deltas are added raw to the stored offsets; pointerInput(Unit) never
                        // restarts the detector, and the writes go through the state delegates, so
                        // each drag builds on current values.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            offsetX += dragAmount.x
                            offsetY += dragAmount.y
                        }
                    }
                    .combinedClickable(
                        onClick = {
                            if (collapsed) {
                                // A tap on the bean only expands it; the bubble and spriteState
                                // are left as they were.
                                collapsed = false
                            } else {
                                bubbleVisible = !bubbleVisible
                                if (bubbleVisible) {
                                    greetingIndex = (greetingIndex + 1) % DEFAULT_GREETINGS.size
                                }
                                // Set on both opening and closing taps, so closing the bubble also
                                // leaves the sprite TALKING.
                                spriteState = SpriteState.TALKING
                            }
                        },
                        onLongClick = {
                            collapsed = !collapsed
                        }
                    )
                    .background(MiaColors.goldLight.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The bean shows a static image; only the expanded form plays spriteState through
                // AnimatedSprite.
                if (collapsed) {
                    // Collapsed: static sprite only, no text
                    Image(
                        painter = painterResource(R.drawable.sprite_96_simple),
                        contentDescription = null,
                        modifier = Modifier
                            .size(animSize)
                            .clip(CircleShape),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // When a one-shot animation (HAPPY) finishes, the state returns to IDLE.
                    AnimatedSprite(
                        state = spriteState,
                        modifier = Modifier
                            .size(animSize)
                            .clip(CircleShape),
                        contentScale = ContentScale.Fit,
                        onOneShotFinished = { spriteState = SpriteState.IDLE }
                    )
                }
            }
        }

        // Greeting bubble, laid out over the whole screen: centred over the sprite, its bottom on
        // the sprite's top, kept between the screen's margins.
        AnimatedVisibility(
            visible = bubbleVisible && !collapsed,
            enter = fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.85f),
            exit = fadeOut(targetAlpha = 0f) + scaleOut(targetScale = 0.85f),
            modifier = Modifier.layout { measurable, constraints ->
                val p = measurable.measure(Constraints(maxWidth = (maxW - 2 * marginPx).roundToInt().coerceAtLeast(0)))
                // Reporting the full incoming size lets place() use the same container coordinates
                // as spriteX/spriteY.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Example: spriteX 893, sizePx 154, bubble width 400 gives 893 + (154 - 400) /
                    // 2 = 770, above the maximum 1080 - 400 - 33 = 647, so x becomes 647.
                    val x = (spriteX() + (sizePx - p.width) / 2).coerceIn(marginPx, (maxW - p.width - marginPx).coerceAtLeast(marginPx))
                    // Subtracting the measured height puts the bubble's bottom on the sprite's top
                    // edge; the breath bob is not included.
                    p.place(x.roundToInt(), spriteY().roundToInt() - p.height)
                }
            }
        ) {
            // The 8 dp bottom padding is part of the measured height, so it becomes the gap
            // between the bubble and the sprite.
            Surface(
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .shadow(6.dp, RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                color = MiaColors.card,
                border = BorderStroke(1.dp, MiaColors.gold.copy(alpha = 0.35f))
            ) {
                val greeting = greetingText(greetingIndex, companionName, childName)
                Text(
                    text = greeting,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = MiaColors.ink2,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

    // Onboarding overlay
    if (showOnboarding) {
        // onDone keeps the returned names in local state instead of reading the store again, and
        // index 0 makes the first bubble the name-based line when both names are non-blank;
        // onDismiss only hides the overlay, and it stays closed while this composable remains in
        // composition.
        CompanionOnboarding(
            store = companionStore,
            onDone = { cn, ch ->
                companionName = cn; childName = ch; onboardingDone = true
                showOnboarding = false
                bubbleVisible = true; greetingIndex = 0
                spriteState = SpriteState.HAPPY
            },
            onDismiss = { showOnboarding = false }
        )
    }
}

/**
 * Example: index 5 gives 5 % 5 = 0, so with both names non-blank the child's name line is
 * returned; index 3 returns entry 3. Blank names count as missing, and companionName is checked
 * but not put into the text.
 */
private fun greetingText(index: Int, companionName: String?, childName: String?): String {
    val base = DEFAULT_GREETINGS[index % DEFAULT_GREETINGS.size]
    val cn = companionName?.takeIf { it.isNotBlank() }
    val ch = childName?.takeIf { it.isNotBlank() }
    return when {
        cn != null && ch != null && index % DEFAULT_GREETINGS.size == 0 -> "${ch}，我在呢，我们接着加油呀"
        else -> base
    }
}
