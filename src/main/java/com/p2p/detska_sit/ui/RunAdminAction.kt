/*
 * Invokes the given suspending action once, so any exception reaches the caller.
 */
package com.p2p.detska_sit.ui

suspend fun runAdminAction(action: suspend () -> Unit) {
    action()
}
