package com.p2p.detska_sit.ui

/** Run the given action. */
internal suspend fun runTimetableAction(action: suspend () -> Unit) {
    // Exceptions from action are not caught here; they reach the caller.
    action()
}
