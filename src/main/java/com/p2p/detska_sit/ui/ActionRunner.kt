package com.p2p.detska_sit.ui

/** Runs a string-returning control write, falling back to the success text when it gives no reply. */
internal suspend inline fun actWithReply(crossinline action: suspend () -> String?, success: String): String? =
    action() ?: success
