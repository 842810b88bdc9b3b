/*
 * Sends the key as the profile's theme field through updateMe, forwarding any returned profile to
 * the caller and any non-null message to the message state.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveTheme(
    api: ApiClient,
    key: String,
    onProfileChange: (Profile) -> Unit,
    messageState: MutableState<UiMessage?>,
) {
    val (profile, message) = runAction(null) {
        api.updateMe(
            buildJsonObject {
                put("theme", key)
            },
        )
    }
    profile?.let(onProfileChange)
    // A null message keeps the state's earlier message shown.
    message?.let { messageState.value = it }
}
