package com.mia.english.ui.screens

/** 教材版本 key 对应的短名；未收录的 key 原样返回。 */
object EditionShort {
  /**
   * Lookup is exact and case-sensitive; a key differing only in case falls through unchanged.
   */
  private val labels = mapOf(
    "waiyan-primary" to "外研小学",
    "renjiao-junior" to "人教初中",
  )
  fun of(key: String): String = labels[key] ?: key
}
