package com.p2p.detska_sit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Callback that calls back with the history list and route state captured here.
 */
class HistoryBack1(
	private val history: SnapshotStateList<Route>,
	private val routeState: MutableState<Route>,
) : () -> Unit {
	override fun invoke() {
        navigateBack(history, routeState)
	}
}
