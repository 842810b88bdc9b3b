/*
 * Runs changePassword inside runAction, publishes the returned message, and on a non-null first
 * result empties the current, new and confirmation fields.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

internal suspend fun securityTabChangePassword(
    api: ApiClient,
    currentState: MutableState<String>,
    newState: MutableState<String>,
    messageState: MutableState<UiMessage?>,
    confirmState: MutableState<String>,
) {
    val (ok, message) = runAction(
        tr("Heslo bylo změněno."),
    ) {
        changePassword(api, currentState, newState)
    }
    // Set before the check below, so a failure message is shown too.
    messageState.value = message
    // Clear the form only when the password change succeeded
    if (ok != null) {
        currentState.value = ""
        newState.value = ""
        confirmState.value = ""
    }
}
