/*
 * Invokes the given suspending action once in the caller's coroutine and returns when it finishes.
 */
package com.p2p.detska_sit.ui

suspend fun runSuspendAction(action: suspend () -> Unit) {
    action()
}
