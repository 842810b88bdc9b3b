package com.p2p.detska_sit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Behaves the same as HistoryBack1 and forwards the same two arguments to back.
 */
class HistoryBack2(
	private val history: SnapshotStateList<Route>,
	private val routeState: MutableState<Route>,
) : () -> Unit {
	override fun invoke() {
        navigateBack(history, routeState)
	}
}
