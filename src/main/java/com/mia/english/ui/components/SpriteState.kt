package com.mia.english.ui.components

/**
 * 精灵动画状态。
 */
enum class SpriteState { IDLE, TALKING, HAPPY, THINKING }
