/*
 * Sends the locale's code as a one-field profile update through updateMe, forwarding any returned
 * profile to the caller and any message to the shared message state.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.AppLocale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveLocale(
    api: ApiClient,
    locale: AppLocale,
    onProfileChange: (Profile) -> Unit,
    messageState: MutableState<UiMessage?>,
) {
    val (profile, message) = runAction(null) {
        api.updateMe(
            buildJsonObject {
                put("locale", locale.code)
            },
        )
    }
    profile?.let(onProfileChange)
    // A null message leaves the state's current message in place.
    message?.let { messageState.value = it }
}
