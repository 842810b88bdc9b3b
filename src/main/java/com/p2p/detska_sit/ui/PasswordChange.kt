/*
 * Changes the account password using the current and new values from Compose state. Both values
 * are read when the call runs, so edits made after that do not reach the request.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient

internal fun securityCurrentPassword(current: MutableState<String>): String = current.value

internal fun securityNewPassword(newPassword: MutableState<String>): String = newPassword.value

internal suspend fun changePassword(
    api: ApiClient,
    current: MutableState<String>,
    newPassword: MutableState<String>,
) {
    api.changePassword(securityCurrentPassword(current), securityNewPassword(newPassword))
}
