/*
 * Writes one boolean field, named by the caller's key, to the profile through updateMe, forwarding
 * any returned profile and reporting the outcome in the message state.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.tr
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun savePrivacySetting(
    api: ApiClient,
    key: String,
    value: Boolean,
    onProfileChange: (Profile) -> Unit,
    messageState: MutableState<UiMessage?>,
) {
    val (profile, message) = runAction(tr("Uloženo.")) {
        api.updateMe(
            buildJsonObject {
                put(key, value)
            },
        )
    }
    profile?.let(onProfileChange)
    // Assigned even when null, so a result without a message clears any earlier one.
    messageState.value = message
}
