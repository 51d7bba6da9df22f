package com.mia.english.ui.theme

/**
 * active is a val, fixed for the process. activeName formats as "id · label".
 */
object Palette {
    /** 当前生效配色，全站联动。 */
    val active: PaletteSpec = Palettes.C_BLACK_WHITE

    /** 当前配色标识（"id · label"）。 */
    val activeName: String get() = "${active.id} · ${active.label}"
}
