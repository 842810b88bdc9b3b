package com.p2p.detska_sit.ui

/** Run [action]; any thrown exception propagates to the caller. */
internal suspend fun runNotesAction(action: suspend () -> Unit) {
    // Nothing is caught or retried here; callers must handle failures.
    action()
}
