package com.p2p.detska_sit

import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.ui.AppViewModel

/**
 * Passes a profile unchanged to viewModel.updateProfile wherever a (Profile) -> Unit is expected.
 */
class UpdateProfileRef(
	private val viewModel: AppViewModel,
) : (Profile) -> Unit {
	override fun invoke(p1: Profile) {
        viewModel.updateProfile(p1)
	}
}
