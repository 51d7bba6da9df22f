package com.mia.english.ui.screens

/**
 * The outcome of one review answer, as ReviewCenterViewModel reads it.
 */
internal data class ReviewSubmitOutcome(val ok: Boolean, val msg: String)
