package com.p2p.detska_sit

import com.p2p.detska_sit.ui.AppViewModel

/**
 * Forwards both strings unchanged to viewModel.login, in the same order, as (String, String) ->
 * Unit.
 */
class LoginRef(
	private val viewModel: AppViewModel,
) : (String, String) -> Unit {
	override fun invoke(p1: String, p2: String) {
        viewModel.login(p1, p2)
	}
}
