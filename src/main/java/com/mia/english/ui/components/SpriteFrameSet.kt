package com.mia.english.ui.components

/**
 * 某个状态所用的 webp 序列帧描述。
 *
 *   blinkFrames: null 表示不启用眨眼；否则是待机循环里的"闭眼"帧索引集合。
 */
internal data class SpriteFrameSet(
    val state: SpriteState,
    val atlasRes: Int,
    val frameWidth: Int,
    val frameHeight: Int,
    /** 待机循环的总帧数。 */
    val count: Int,
    /** 待机每帧播放时长（毫秒）。 */
    val durations: IntArray,
    /** 待机是否无限循环。 */
    val loop: Boolean,
    /** 待机定格的帧索引。null = 不定格。 */
    val holdFrame: Int?,
    val blinkFrames: IntArray?,
)
