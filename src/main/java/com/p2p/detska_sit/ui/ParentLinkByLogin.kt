/*
 * Links a parent to a child by their logins, then clears the other-login text and the child
 * selection; a throwing call leaves both as they were.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

internal suspend fun linkParentByLoginAndClear(
    api: ApiClient,
    login: String,
    childLogin: String,
    otherLogin: MutableState<String>,
    otherChild: MutableState<String?>
) {
    api.linkParentByLogin(login, childLogin)
    otherLogin.value = ""
    otherChild.value = null
}
