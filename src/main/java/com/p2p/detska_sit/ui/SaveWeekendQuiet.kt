/*
 * Saves the weekendQuiet flag through a one-field profile update, passing the returned profile to
 * the caller when one comes back.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.tr
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveWeekendQuiet(
    api: ApiClient,
    value: Boolean,
    onProfileChange: (Profile) -> Unit,
    messageState: MutableState<UiMessage?>,
) {
    val (profile, message) = runAction(tr("Uloženo.")) {
        api.updateMe(
            buildJsonObject {
                put("weekendQuiet", value)
            },
        )
    }
    profile?.let(onProfileChange)
    // Written unconditionally, so a null message clears whatever the state showed before.
    messageState.value = message
}
