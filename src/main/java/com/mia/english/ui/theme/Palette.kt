package com.mia.english.ui.theme

/**
 * c is a val, fixed for the process. activeName formats as "id · label".
 */
object Palette {
    /** 当前生效配色，全站联动。 */
    val c: PaletteSpec = Palettes.C_BLACK_WHITE

    /** 当前配色标识（"id · label"）。 */
    val activeName: String get() = "${c.id} · ${c.label}"
}
