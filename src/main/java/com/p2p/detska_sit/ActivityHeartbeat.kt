package com.p2p.detska_sit

import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.api.Restriction
import com.p2p.detska_sit.ui.AppViewModel
import kotlinx.coroutines.delay

// Periodically sends a heartbeat and refreshes the profile
// when the reported lock state differs from the current one
suspend fun activityHeartbeat(profile: Profile, viewModel: AppViewModel) {
	while (true) {
		// Failures are ignored so that a network error never ends the loop.
		runCatching {
			viewModel.api.heartbeat()
		}.onSuccess { restriction: Restriction? ->
			if (restriction != null && restriction.locked != profile.restriction.locked)
				viewModel.refreshProfile()
		}

		// Runs once every 60 seconds until the calling coroutine is cancelled.
		delay(60_000L)
	}
}
