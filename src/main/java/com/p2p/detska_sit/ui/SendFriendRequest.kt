/*
 * Sends a friend request for the entered code. On a non-null result it shows that result's own
 * message, empties the code field and preview, and reloads. Otherwise it shows the message from
 * runAction.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.FriendPreview

internal suspend fun sendFriendRequest(
    setMessage: (UiMessage?) -> Unit,
    reload: () -> Unit,
    api: ApiClient,
    codeState: MutableState<String>,
    previewState: MutableState<FriendPreview?>
) {
    val (result, message) = runAction(null) { requestFriendAction(api, codeState) }
    if (result != null) {
        // On success clear the entered code and preview, then refresh the list
        setMessage(UiMessage(result.message))
        codeState.value = ""
        previewState.value = null
        reload()
    } else {
        setMessage(message)
    }
}
