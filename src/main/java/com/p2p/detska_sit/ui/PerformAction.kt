/*
 * Runs the given suspend action once and adds no handling of its own.
 */
package com.p2p.detska_sit.ui

internal suspend fun performAction(action: suspend () -> Unit) {
    action()
}
