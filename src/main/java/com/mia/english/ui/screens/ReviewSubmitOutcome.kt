package com.mia.english.ui.screens

/**
 * Private to this file, so only code here can create or read it.
 */
private data class ReviewSubmitOutcome(val ok: Boolean, val msg: String)
