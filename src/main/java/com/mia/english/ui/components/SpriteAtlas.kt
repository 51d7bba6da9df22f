/*
 * Maps each sprite state to an atlas image and its frame timings, slices that atlas into frames,
 * and plays them as an image. frameSetFor picks the frame set, and rememberSpriteFrames caches the
 * sliced frames per atlas resource. AnimatedSprite runs a coroutine keyed on the state that writes
 * frameIndex, and each write recomposes the Image with that frame. Each durations array is indexed
 * by frame number, so it needs at least count entries.
 */
package com.mia.english.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.mia.english.R
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Which atlas + timings each state uses. */
private fun frameSetFor(state: SpriteState): SpriteFrameSet = when (state) {
    // Eyes-open rest + a quick blink. NON-looping; AnimatedSprite drives the blink itself.
    SpriteState.IDLE -> SpriteFrameSet(
        SpriteState.IDLE, R.drawable.sprite_atlas_idle, 512, 512, 4,
        durations = intArrayOf(90, 90, 90, 90),
        loop = false, holdFrame = 0, blinkFrames = intArrayOf(1, 2, 3),
    )
    SpriteState.TALKING -> SpriteFrameSet(
        SpriteState.TALKING, R.drawable.sprite_atlas_talking, 512, 512, 4,
        durations = intArrayOf(90, 90, 100, 90),
        loop = true, holdFrame = null, blinkFrames = null,
    )
    // One-shot with eight frames totalling 560 ms (60+60+70+80+80+70+60+80) before the finish
    // callback fires.
    SpriteState.HAPPY -> SpriteFrameSet(
        SpriteState.HAPPY, R.drawable.sprite_atlas_happy, 512, 512, 8,
        durations = intArrayOf(60, 60, 70, 80, 80, 70, 60, 80),
        loop = false, holdFrame = null, blinkFrames = null,
    )
    SpriteState.THINKING -> SpriteFrameSet(
        SpriteState.THINKING, R.drawable.sprite_atlas_thinking, 512, 512, 4,
        durations = intArrayOf(150, 150, 150, 150),
        loop = true, holdFrame = null, blinkFrames = null,
    )
}

/** Decode + slice the atlas into its frames once per atlas resource. Recycles the source bitmap. */
@Composable
private fun rememberSpriteFrames(set: SpriteFrameSet): List<ImageBitmap> {
    val context = LocalContext.current
    return remember(set.atlasRes) {
        // If decoding fails the list is empty, so AnimatedSprite draws nothing and its effect
        // returns at once.
        val atlas = BitmapFactory.decodeResource(context.resources, set.atlasRes) ?: return@remember emptyList()
        // Frames sit side by side in one row: frame i starts at x = i * frameWidth, so frame 3 of
        // a 512-wide set starts at x = 1536.
        val slices = (0 until set.count).map { i ->
            Bitmap.createBitmap(atlas, i * set.frameWidth, 0, set.frameWidth, set.frameHeight).asImageBitmap()
        }
        // The atlas is recycled only after every slice has been cut from it.
        if (!atlas.isRecycled) atlas.recycle()
        slices
    }
}

/**
 * Plays a sprite state. Re-keyed on [state], so switching restarts cleanly.
 * - loop (TALKING/THINKING): cycles forever.
 * - IDLE: rests on [SpriteFrameSet.holdFrame] and blinks on a random 2.4–4.0s timer.
 * - one-shot (HAPPY): plays all frames once, then fires [onOneShotFinished].
 */
@Composable
fun AnimatedSprite(
    state: SpriteState,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    onOneShotFinished: () -> Unit = {},
) {
    val set = frameSetFor(state)
    val frames = rememberSpriteFrames(set)
    // Keyed on state, so a switch resets the index to 0 rather than carrying an index from the
    // previous frame set.
    var frameIndex by remember(state) { mutableIntStateOf(0) }
    // Reads the latest callback when the one-shot ends without restarting the effect whenever the
    // lambda changes.
    val currentOnFinished by rememberUpdatedState(onOneShotFinished)

    LaunchedEffect(state) {
        if (frames.isEmpty()) return@LaunchedEffect
        when {
            set.loop -> {
                frameIndex = 0
                while (true) {
                    for (i in 0 until set.count) {
                        frameIndex = i
                        delay(set.durations[i].toLong())
                    }
                }
            }
            state == SpriteState.IDLE -> {
                val hold = set.holdFrame ?: 0
                val blink = set.blinkFrames
                frameIndex = hold
                while (true) {
                    // The upper bound is exclusive, so the wait is 2400 to 4000 ms inclusive.
                    delay(Random.nextLong(2400, 4001))
                    if (blink != null) {
                        for (b in blink) {
                            frameIndex = b
                            // With blink frames 1, 2 and 3 at 90 ms each, a blink lasts 270 ms
                            // before returning to the hold frame.
                            delay(set.durations[b].toLong())
                        }
                    }
                    frameIndex = hold
                }
            }
            else -> {
                for (i in 0 until set.count) {
                    frameIndex = i
                    delay(set.durations[i].toLong())
                }
                // This runs only if the coroutine survives the whole sequence; a state change
                // cancels the effect first, so the callback never fires.
                currentOnFinished()
            }
        }
    }

    // Frames that are missing or out of range render nothing.
    frames.getOrNull(frameIndex)?.let { frame ->
        Image(bitmap = frame, contentDescription = null, modifier = modifier, contentScale = contentScale)
    }
}
