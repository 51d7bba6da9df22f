/*
 * Lists Mia's moods, each tied to the resource name string it carries.
 */
package com.mia.english.ui.components

enum class MiaMood(val resName: String) {
    NEUTRAL("mia_neutral"),
    HALF("mia_half"),
    TALKING("mia_talking"),
    WIDE("mia_wide"),
    HAPPY("mia_happy"),
    ENCOURAGE("mia_encourage"),
    THINKING("mia_thinking"),
}
