/*
 * Looks up the friend matching the entered code and puts the result into previewState.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.FriendPreview

internal suspend fun loadFriendPreview(
    setMessage: (UiMessage?) -> Unit,
    api: ApiClient,
    codeState: MutableState<String>,
    previewState: MutableState<FriendPreview?>
) {
    val (friend, message) = runAction(null) { lookupFriendAction(api, codeState) }
    // This is written even when friend is null, so any earlier preview is replaced.
    previewState.value = friend
    if (message != null) setMessage(message)
}
