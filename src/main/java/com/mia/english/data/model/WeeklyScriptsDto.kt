/*
 * Holds four serializable weekly scripts, each defaulting to an empty script when its key is
 * missing, and picks the ones meant for a parent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyScriptsDto(
    val opening: WeeklyScriptDto = WeeklyScriptDto(),
    val reflection: WeeklyScriptDto = WeeklyScriptDto(),
    val weekly: WeeklyScriptDto = WeeklyScriptDto(),
    val parent: WeeklyScriptDto = WeeklyScriptDto(),
) {
    /**
     * Lists parent before weekly and drops any script whose textCn is empty or whitespace, so the
     * result can be empty.
     */
    val forParent: List<WeeklyScriptDto>
        get() = listOf(parent, weekly).filter { it.textCn.isNotBlank() }
}
