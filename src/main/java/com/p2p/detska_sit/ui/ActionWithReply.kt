package com.p2p.detska_sit.ui

/** Runs a Unit control write, returning its error message (null on success). */
internal suspend fun act(action: suspend () -> Unit): UiMessage? = runAction(null) { action() }.second
