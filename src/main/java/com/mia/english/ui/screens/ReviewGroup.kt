/*
 * Fixed set of three review groups, each pairing a key string with a display label.
 */
package com.mia.english.ui.screens

/** 复习组：key 与展示名。 */
enum class ReviewGroup(val key: String, val label: String) {
    ERROR("error", "错题"),
    WORD("word", "单词"),
    SENTENCE("sentence", "句型"),
}
