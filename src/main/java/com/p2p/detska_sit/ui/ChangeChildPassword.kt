/*
 * Sets a child's new password through runAction and shows its message; only a non-null result
 * clears the field and closes the dialog.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.PublicUser
import com.p2p.detska_sit.i18n.tr

internal suspend fun changeChildPassword(
    api: ApiClient,
    child: PublicUser,
    password: MutableState<String>,
    message: MutableState<UiMessage?>,
    open: MutableState<Boolean>
) {
    val (result, error) = runAction(tr("Nové heslo nastaveno.")) {
        setNewChildPassword(api, child, password)
    }
    // This is assigned on both outcomes, so any earlier message is always replaced.
    message.value = error
    // Only on success: clear the field and close the dialog
    if (result != null) {
        password.value = ""
        open.value = false
    }
}
