/*
 * Maps memory-fit keys to Chinese labels; unknown keys pass through unchanged.
 */
package com.mia.english.data.model

fun cnOfMemoryFit(key: String): String =
    when (key) {
        "visual" -> "视觉型"
        "logical" -> "逻辑型"
        "auditory" -> "听觉型"
        else -> key
    }
